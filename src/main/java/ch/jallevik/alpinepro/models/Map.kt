/*
 * Moshi model for map setup: a projection name, a proj4js definition string, a unit, and the
 * maximum and starting extents as integer lists.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class Map(
        @field:Json(name = "projection")
        val projection: String,
        @field:Json(name = "proj4JsDefinition")
        val proj4JsDefinition: String,
        @field:Json(name = "maxExtent")
        val maxExtent: List<Int>,
        @field:Json(name = "startExtent")
        val startExtent: List<Int>,
        @field:Json(name = "unit")
        val unit: String
)
