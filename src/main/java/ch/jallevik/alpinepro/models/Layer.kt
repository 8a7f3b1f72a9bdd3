/*
 * Holds the settings of one map layer as Moshi reads them from JSON. Each property is bound to its
 * JSON key through a field annotation, and legend is the only nullable property.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Opacity, refresh interval and visibility are var, so they can change after parsing. The JSON key
 * interval fills refreshIntervalInMilliseconds, and matrixSet fills matrixset.
 */
data class Layer(
    @field:Json(name = "id") val id: String,
    @field:Json(name = "type") val type: String,
    @field:Json(name = "url") val url: String,
    @field:Json(name = "layername") val layername: String,
    @field:Json(name = "matrixSet") val matrixset: String,
    @field:Json(name = "style") val style: String,
    @field:Json(name = "attribution") val attribution: String,
    @field:Json(name = "time") val time: String,
    @field:Json(name = "projection") val projection: String,
    @field:Json(name = "title") val title: String,
    @field:Json(name = "legend") val legend: Legend?,
    @field:Json(name = "opacity") var opacity: Int,
    @field:Json(name = "interval") var refreshIntervalInMilliseconds: Long,
    @field:Json(name = "visible") var visible: Boolean,
    @field:Json(name = "enabled") val enabled: Boolean,
    @field:Json(name = "zIndex") val zIndex: Int
)
