/*
 * Titled layer group; Moshi fills layers from the JSON key "childs".
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerGroup(
        @field:Json(name = "title")
        val title: String,
        @field:Json(name = "childs")
        val layers: List<Layer>
)
