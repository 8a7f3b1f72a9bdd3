/*
 * Holds a Long timestamp and an optional location, which Moshi maps to JSON keys of the same
 * names.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class FleetLightEvent(
    @field:Json(name = "timestamp")
    var timestamp: Long,
    @field:Json(name = "location")
    var location: FleetLightLocation?
)
