package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * value and type may be null; listValues is one string, not a list.
 */
data class SOSMessageFormatEntry(
    @Json(name = "Id") var id: Long,
    @Json(name = "Name") var name: String,
    @Json(name = "Value") var value: String?,
    @Json(name = "IsRequired") var isRequired: Boolean,
    @Json(name = "Type") var type: Int?,
    @Json(name = "ListValues") var listValues: String,
    @Json(name = "Size") var size: Int
)
