/*
 * Wraps the JSON layers array as a list of per-layer feature readings.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerFeatureInformationList(
    @field:Json(name = "layers") val layers: List<LayerFeatureInformation>
)
