package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Serialized with short JSON keys; altitude, bearing, speed and accuracy are nullable, so each may
 * be null.
 */
data class SOSRequestLocation(
        @Json(name = "lat") val latitude: Double,
        @Json(name = "lng") val longitude: Double,
        @Json(name = "positionTime") var timestamp: Long,
        @Json(name = "alt") val altitude: Double? ,
        @Json(name = "crs") val bearing: Float?   ,
        @Json(name = "spd") val speed: Float?     ,
        @Json(name = "acc") val accuracy: Float?,
        @Json(name = "emergency") val isEmergency: Boolean
)
