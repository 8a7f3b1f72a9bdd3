package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Same fields as FleetLightLocation under long JSON names, but with no timestamp.
 */
data class FleetLightRequestLocation(
    @Json(name = "latitude")
    val latitude: Double,
    @Json(name = "longitude")
    val longitude: Double,
    @Json(name = "absoluteHeight")
    val altitude: Double?,
    @Json(name = "direction")
    val bearing: Float?,
    @Json(name = "speed")
    val speed: Float?,
    @Json(name = "accuracy")
    val accuracy: Float?
)
