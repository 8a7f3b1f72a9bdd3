/*
 * Wraps the list of translation groups found under the messageFormatDictionary JSON key.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageTranslationFormat(
    @field:Json(name = "messageFormatDictionary") var translationsList: List<SOSMessageTranslationGroup>
)
