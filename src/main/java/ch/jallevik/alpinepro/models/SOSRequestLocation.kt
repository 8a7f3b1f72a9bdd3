/*
 * Describes one position fix for Moshi's JSON mapping under short keys such as lat, lng and alt.
 * Altitude, bearing, speed and accuracy may be null, and only the timestamp can be reassigned.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSRequestLocation(
        @field:Json(name = "lat") val latitude: Double,
        @field:Json(name = "lng") val longitude: Double,
        @field:Json(name = "positionTime") var timestamp: Long,
        @field:Json(name = "alt") val altitude: Double? ,
        @field:Json(name = "crs") val bearing: Float?   ,
        @field:Json(name = "spd") val speed: Float?     ,
        @field:Json(name = "acc") val accuracy: Float?,
        @field:Json(name = "emergency") val isEmergency: Boolean
)
