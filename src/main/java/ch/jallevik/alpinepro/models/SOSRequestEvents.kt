package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Only "Coordinates" is capitalised; the patrol and emergency events may be null.
 */
data class SOSRequestEvents(
    @Json(name = "patrol") var patrolEvent: SOSRequestPatrolEvent?,
    @Json(name = "emergency") var emergencyEvent: SOSRequestemergencyEvent?,
    @Json(name = "Coordinates") var locations: List<SOSRequestLocation>
)
