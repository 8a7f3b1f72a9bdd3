/*
 * Moshi model: the JSON "status" string fills title, next to a list of files.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class Response(
        @field:Json(name = "status")
        val title: String,
        @field:Json(name = "files")
        val files: List<ResponseFiles>
)
