/*
 * Request form of a location using long JSON keys: altitude goes out as absoluteHeight and bearing
 * as direction, and unlike FleetLightLocation it has no timestamp.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class FleetLightRequestLocation(
    @field:Json(name = "latitude")
    val latitude: Double,
    @field:Json(name = "longitude")
    val longitude: Double,
    @field:Json(name = "absoluteHeight")
    val altitude: Double?,
    @field:Json(name = "direction")
    val bearing: Float?,
    @field:Json(name = "speed")
    val speed: Float?,
    @field:Json(name = "accuracy")
    val accuracy: Float?
)
