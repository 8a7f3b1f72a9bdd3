/*
 * Groups the readings for one labelled layer feature. Snow depth, time, pass count and vehicle are
 * each a nested object that Moshi reads from the matching JSON key.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class LayerFeatureInformation(
    @field:Json(name = "label") val label: String,
    @field:Json(name = "snowdepth") val snowdepth: LayerFeatureInformationSnowDepth,
    @field:Json(name = "time") val time: LayerFeatureInformationTime,
    @field:Json(name = "passcount") val passcount: LayerFeatureInformationPasscount,
    @field:Json(name = "vehicle") val vehicle: LayerFeatureInformationVehicle
)
