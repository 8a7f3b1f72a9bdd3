/*
 * Holds one value string together with its language, read from JSON keys language and value.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageTranslationItem(
    @field:Json(name = "language") var language: String,
    @field:Json(name = "value") var value: String
)
