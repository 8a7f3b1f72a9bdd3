/*
 * Pairs a key with its list of translated items; only the key is nullable.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageTranslationGroup(
    @field:Json(name = "key") var key: String?,
    @field:Json(name = "item") var items: List<SOSMessageTranslationItem>
)
