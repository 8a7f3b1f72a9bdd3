/*
 * Maps an emergency event's guid and its nullable start and finish timestamps to JSON through
 * Moshi.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSRequestEmergencyEvent(
    @field:Json(name = "guid") var guid: String,
    @field:Json(name = "start") var startTimestamp: Long?,
    @field:Json(name = "finish") var endTimestamp: Long?
)
