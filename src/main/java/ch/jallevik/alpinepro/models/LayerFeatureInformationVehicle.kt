/*
 * Moshi model: value, plus unit taken from the JSON key "description".
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerFeatureInformationVehicle(
        @field:Json(name = "value")
        val value: String,
        @field:Json(name = "description")
        val unit: String
)
