package ch.jallevik.alpinepro.models

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.Json

/**
 * guid and emergencyGuid default to empty strings; every other field must be passed explicitly.
 */
data class SOSMessageFormat(
    @field:Json(name = "Guid") var guid: String = "",
    @field:Json(name = "EmergencyGuid") var emergencyGuid: String = "",
    @field:Json(name = "MessageFormatEntries") var groups: List<SOSMessageFormatGroup>,
    @field:Json(name = "Attachments") var attachments: List<SOSMessageAttachment>,
    @field:Json(name = "Location") var location: LatLng?,
    @field:Json(name = "IsLocked") var locked: Boolean
)
