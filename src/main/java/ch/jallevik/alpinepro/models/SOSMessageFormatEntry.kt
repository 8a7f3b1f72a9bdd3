/*
 * Moshi-mapped form field with a name, an optional value and type code, a required flag, list
 * values held as one string, and a size.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageFormatEntry(
    @field:Json(name = "Id") var id: Long,
    @field:Json(name = "Name") var name: String,
    @field:Json(name = "Value") var value: String?,
    @field:Json(name = "IsRequired") var isRequired: Boolean,
    @field:Json(name = "Type") var type: Int?,
    @field:Json(name = "ListValues") var listValues: String,
    @field:Json(name = "Size") var size: Int
)
