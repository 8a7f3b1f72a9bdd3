/*
 * Vehicle keyed by a Long id; in Kotlin, label and type default to empty strings when a caller
 * leaves them out.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class FleetLightVehicle(
    @field:Json(name = "id")
    var id: Long,
    @field:Json(name = "label")
    var label: String = "",
    @field:Json(name = "type")
    var type: String = ""
)
