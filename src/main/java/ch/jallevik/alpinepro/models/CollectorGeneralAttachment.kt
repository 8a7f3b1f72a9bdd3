/*
 * Moshi model for one attachment; JSON "type" becomes title and "path" becomes value.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CollectorGeneralAttachment (
        @field:Json(name="type") val title: String,
        @field:Json(name="path") val value: String) {
}
