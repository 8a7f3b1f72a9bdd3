package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Serialized under keys guid, start and finish; either timestamp may be null.
 */
data class SOSRequestPatrolEvent(
    @Json(name = "guid") var guid: String,
    @Json(name = "start") var startTimestamp: Long?,
    @Json(name = "finish") var endTimestamp: Long?
)
