package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * JSON keys are abbreviated; altitude, bearing, speed and accuracy may be null.
 */
data class SOSLocation(
    @Json(name = "lat") val latitude: Double,
    @Json(name = "lng") val longitude: Double,
    @Json(name = "timestamp") var timestamp: Long,
    @Json(name = "alt") val altitude: Double?,
    @Json(name = "crs") val bearing: Float?,
    @Json(name = "spd") val speed: Float?,
    @Json(name = "acc") val accuracy: Float?
)
