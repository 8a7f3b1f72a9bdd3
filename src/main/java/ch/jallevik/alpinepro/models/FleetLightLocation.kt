/*
 * GPS fix using short JSON keys such as lat, lng and crs; altitude, bearing, speed and accuracy
 * are nullable, and only timestamp can be reassigned.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class FleetLightLocation(
    @field:Json(name = "lat")
    val latitude: Double,
    @field:Json(name = "lng")
    val longitude: Double,
    @field:Json(name = "timestamp")
    var timestamp: Long,
    @field:Json(name = "alt")
    val altitude: Double?,
    @field:Json(name = "crs")
    val bearing: Float?,
    @field:Json(name = "spd")
    val speed: Float?,
    @field:Json(name = "acc")
    val accuracy: Float?
)
