/*
 * Carries a message's id, description and creator text, read from JSON keys Id, Description and
 * CreatorText.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageModel(
    @field:Json(name = "Id") var id: Long,
    @field:Json(name = "Description") var description: String,
    @field:Json(name = "CreatorText") var creator: String,
)
