/*
 * Moshi model for one legend entry: an image string and a label.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LegendItem(
        @field:Json(name = "image")
        val image: String,
        @field:Json(name = "label")
        val label: String
)
