package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Same fields and JSON keys as SOSRequestPatrolEvent, so both serialize identically.
 */
data class SOSRequestemergencyEvent(
    @Json(name = "guid") var guid: String,
    @Json(name = "start") var startTimestamp: Long?,
    @Json(name = "finish") var endTimestamp: Long?
)
