/*
 * Moshi wrapper around an events list that may be null and can be reassigned.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class FleetLightData (
        @field:Json(name="events") var events: List<FleetLightEvent>?
) {
}
