/*
 * Saves a location event to the SOS database as an emergency event when an emergency GUID is given
 * and as a patrol event otherwise, then calls onCompleted.
 */
package ch.jallevik.alpinepro.utils

import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent

fun addLocation(emergencyGuid: String?, event: SOSEvent, onCompleted: () -> Unit) {
    SOSEventsHelper.sosDatabase?.insert(
        SOSDBEvent(
            id = null,
            guid = emergencyGuid ?: "",
            type = if (emergencyGuid.isNullOrEmpty()) SOSEventType.Patrol.value else SOSEventType.Emergency.value,
            syncState = SOSSyncState.NotSynchronized.value,
            eventData = event
        )
    )

    // This runs even when sosDatabase is null and nothing was saved.
    onCompleted.invoke()
}
