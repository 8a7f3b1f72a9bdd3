package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Moshi maps the capitalised keys "Id", "Group" and "Entries" here.
 */
data class SOSMessageFormatGroup(
    @Json(name = "Id") var id: Long,
    @Json(name = "Group") var group: String,
    @Json(name = "Entries") var entries: List<SOSMessageFormatEntry>
)
