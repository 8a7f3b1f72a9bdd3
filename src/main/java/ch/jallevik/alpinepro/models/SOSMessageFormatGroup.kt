/*
 * Holds a group label and its message format entries under a numeric id, mapped by Moshi from JSON
 * keys Id, Group and Entries.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageFormatGroup(
    @field:Json(name = "Id") var id: Long,
    @field:Json(name = "Group") var group: String,
    @field:Json(name = "Entries") var entries: List<SOSMessageFormatEntry>
)
