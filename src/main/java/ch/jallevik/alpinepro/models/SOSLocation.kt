/*
 * Moshi-mapped position fix that uses short JSON keys: coordinates and timestamp are required,
 * while altitude, bearing, speed and accuracy may be null.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSLocation(
    @field:Json(name = "lat") val latitude: Double,
    @field:Json(name = "lng") val longitude: Double,
    @field:Json(name = "timestamp") var timestamp: Long,
    @field:Json(name = "alt") val altitude: Double?,
    @field:Json(name = "crs") val bearing: Float?,
    @field:Json(name = "spd") val speed: Float?,
    @field:Json(name = "acc") val accuracy: Float?
)
