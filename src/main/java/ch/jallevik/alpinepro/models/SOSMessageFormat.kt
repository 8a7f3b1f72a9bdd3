package ch.jallevik.alpinepro.models

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.Json

/**
 * guid and emergencyGuid default to empty strings; every other field must be passed explicitly.
 */
data class SOSMessageFormat(
    @Json(name = "Guid") var guid: String = "",
    @Json(name = "EmergencyGuid") var emergencyGuid: String = "",
    @Json(name = "MessageFormatEntries") var groups: List<SOSMessageFormatGroup>,
    @Json(name = "Attachments") var attachments: MutableList<SOSMessageAttachment>,
    @Json(name = "Location") var location: LatLng?,
    @Json(name = "IsLocked") var locked: Boolean
)
