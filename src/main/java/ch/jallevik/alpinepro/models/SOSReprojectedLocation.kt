/*
 * Holds a projection id, x, y and z coordinates, and a template string; the lowercase JSON keys x,
 * y and z map to fields named with a position prefix.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSReprojectedLocation(
    @field:Json(name = "projection") var projection: Long,
    @field:Json(name = "x") var positionX: Double,
    @field:Json(name = "y") var positionY: Double,
    @field:Json(name = "z") var positionZ: Double,
    @field:Json(name = "template") var template: String,
)
