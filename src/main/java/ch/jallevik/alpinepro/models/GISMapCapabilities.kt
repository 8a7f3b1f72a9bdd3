/*
 * Groups map data with lists of GIS and data layer groups, read from the JSON keys map, gis and
 * data.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class GISMapCapabilities(
    @field:Json(name = "map")
    val mapData: Map,
    @field:Json(name = "gis")
    val gisLayers: List<LayerGroup>,
    @field:Json(name = "data")
    val dataLayers: List<LayerGroup>
)
