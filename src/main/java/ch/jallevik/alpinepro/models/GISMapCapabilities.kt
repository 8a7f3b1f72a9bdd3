package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Map takes no type arguments, so it is this package's Map class, not Kotlin's.
 */
data class GISMapCapabilities(
    @Json(name = "map")
    val mapData: Map,
    @Json(name = "gis")
    val gisLayers: List<LayerGroup>,
    @Json(name = "data")
    val dataLayers: List<LayerGroup>
)
