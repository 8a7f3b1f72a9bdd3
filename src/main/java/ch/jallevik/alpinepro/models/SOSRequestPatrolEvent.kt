/*
 * Mirrors the emergency event's guid, start and finish JSON keys for a patrol event.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSRequestPatrolEvent(
    @field:Json(name = "guid") var guid: String,
    @field:Json(name = "start") var startTimestamp: Long?,
    @field:Json(name = "finish") var endTimestamp: Long?
)
