/*
 * Request form of an event that adds a numeric type, a vehicle id and a foreign key; its timestamp
 * is a String, not a Long.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class FleetLightRequestEvent(
    @field:Json(name="type")
    val type: Int,
    @field:Json(name="vehicleId")
    val vehicleId: Long,
    @field:Json(name = "foreignKey")
    val foreignKey: String,
    @field:Json(name = "timestamp")
    var timestamp: String,
    @field:Json(name = "location")
    var location: FleetLightRequestLocation?
)
