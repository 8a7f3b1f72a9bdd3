package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Location is nullable, so an event may carry only a timestamp.
 */
data class FleetLightEvent(
    @Json(name = "timestamp")
    var timestamp: Long,
    @Json(name = "location")
    var location: FleetLightLocation?
)
