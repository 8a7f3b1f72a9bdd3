package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * key is nullable, so a missing or null "key" is accepted.
 */
data class SOSMessageTranslationGroup(
    @Json(name = "key") var key: String?,
    @Json(name = "item") var items: List<SOSMessageTranslationItem>
)
