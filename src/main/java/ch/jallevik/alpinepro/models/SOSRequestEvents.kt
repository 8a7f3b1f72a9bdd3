/*
 * Describes one request event with nullable patrol and emergency parts and a required, mutable
 * list of locations read from the capitalized Coordinates key.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSRequestEvents(
    @field:Json(name = "patrol") var patrolEvent: SOSRequestPatrolEvent?,
    @field:Json(name = "emergency") var emergencyEvent: SOSRequestEmergencyEvent?,
    @field:Json(name = "Coordinates") var locations: MutableList<SOSRequestLocation>
)
