package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Only id must be given; label and type default to empty strings.
 */
data class FleetLightVehicle(
    @Json(name = "id")
    var id: Long,
    @Json(name = "label")
    var label: String = "",
    @Json(name = "type")
    var type: String = ""
)
