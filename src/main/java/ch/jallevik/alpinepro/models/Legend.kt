/*
 * Moshi model wrapping the legend items found under the JSON key "items".
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class Legend(
        @field:Json(name = "items")
        val items: List<LegendItem>
)
