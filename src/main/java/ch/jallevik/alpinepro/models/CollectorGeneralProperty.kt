/*
 * Moshi model for one titled key/value property, with every field kept as a string.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CollectorGeneralProperty(
        @field:Json(name="title") val title: String,
        @field:Json(name="key") val key: String,
        @field:Json(name="value") val value: String
)
{

}
