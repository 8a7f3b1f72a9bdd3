/*
 * Moshi model for one property whose fields all decode as strings, including editable, so callers
 * must interpret that text themselves; JSON regex_validation_text maps to validationText.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CollectorProperty (
        @field:Json(name="type") val type: String,
        @field:Json(name="key") val key: String,
        @field:Json(name="title") val title: String,
        @field:Json(name="value") val value: String,
        @field:Json(name="editable") val editable: String,
        @field:Json(name="regex") val regex: String,
        @field:Json(name="regex_validation_text") val validationText:String)
{

}
