/*
 * Moshi model: a tag name and count, read from the keys "Name" and "Count".
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class PopularTag(
        @field:Json(name = "Count")
        val count: Int,
        @field:Json(name = "Name")
        val name: String
)
