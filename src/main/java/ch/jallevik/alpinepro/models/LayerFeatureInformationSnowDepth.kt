/*
 * Snow depth reading: a Double value plus its unit, read from JSON.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerFeatureInformationSnowDepth(
    @field:Json(name = "value") val value: Double,
    @field:Json(name = "unit") val unit: String
)
