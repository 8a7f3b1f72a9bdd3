/*
 * Time reading whose value is kept as a String rather than a number, alongside its unit.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerFeatureInformationTime(
    @field:Json(name = "value") val value: String,
    @field:Json(name = "unit") val unit: String
)
