/*
 * Records the end of an emergency as an unsynchronized EndEmergency event under its GUID. It then
 * clears the stored emergency GUID but leaves the patrol GUID unchanged, and calls onCompleted.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent

fun endEmergencyEvent(
        emergencyGuid: String,
        event: SOSEvent,
        context: Context,
        onCompleted: () -> Unit
    ) {
        // If sosDatabase is null, nothing is stored, but the emergency GUID is still cleared.
        SOSEventsHelper.sosDatabase?.insert(
            SOSDBEvent(
                id = null,
                guid = emergencyGuid,
                type = SOSEventType.EndEmergency.value,
                syncState = SOSSyncState.NotSynchronized.value,
                eventData = event
            )
        )

        // Emergency finished, but Patrol continues.
        SOSEventsHelper.setEmergencyGuid(context, "")

        onCompleted.invoke()
    }
