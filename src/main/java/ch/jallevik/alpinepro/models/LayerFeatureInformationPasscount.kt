/*
 * Pass count reading: a numeric Double value paired with its unit string.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerFeatureInformationPasscount(
    @field:Json(name = "value") val value: Double,
    @field:Json(name = "unit") val unit: String
)
