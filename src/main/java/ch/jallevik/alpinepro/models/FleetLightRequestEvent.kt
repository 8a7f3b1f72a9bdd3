package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Timestamp is a String here, unlike the Long in FleetLightEvent.
 */
data class FleetLightRequestEvent(
    @Json(name="type")
    val type: Int,
    @Json(name="vehicleId")
    val vehicleId: Long,
    @Json(name = "foreignKey")
    val foreignKey: String,
    @Json(name = "timestamp")
    var timestamp: String,
    @Json(name = "location")
    var location: FleetLightRequestLocation?
)
