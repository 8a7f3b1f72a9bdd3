package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * JSON uses short keys (lat, lng, crs, spd, acc); only position and timestamp are non-null.
 */
data class FleetLightLocation(
    @Json(name = "lat")
    val latitude: Double,
    @Json(name = "lng")
    val longitude: Double,
    @Json(name = "timestamp")
    var timestamp: Long,
    @Json(name = "alt")
    val altitude: Double?,
    @Json(name = "crs")
    val bearing: Float?,
    @Json(name = "spd")
    val speed: Float?,
    @Json(name = "acc")
    val accuracy: Float?
)
