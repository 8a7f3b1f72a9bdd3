package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * One translation: the "value" text for the given "language" entry.
 */
data class SOSMessageTranslationItem(
    @Json(name = "language") var language: String,
    @Json(name = "value") var value: String
)
