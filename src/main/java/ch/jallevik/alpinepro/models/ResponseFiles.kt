/*
 * Moshi model for one returned file, holding only its url.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class ResponseFiles(
        @field:Json(name = "url")
        val url: String
)
