package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * The creator property reads the JSON key "CreatorText", not "Creator".
 */
data class SOSMessageModel(
    @Json(name = "Id") var id: Long,
    @Json(name = "Description") var description: String,
    @Json(name = "CreatorText") var creator: String,
)
