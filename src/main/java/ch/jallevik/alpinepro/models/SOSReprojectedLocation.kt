package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Lowercase JSON keys x, y, z are renamed positionX, positionY, positionZ.
 */
data class SOSReprojectedLocation(
    @Json(name = "projection") var projection: Long,
    @Json(name = "x") var positionX: Double,
    @Json(name = "y") var positionY: Double,
    @Json(name = "z") var positionZ: Double,
    @Json(name = "template") var template: String,
)
