/*
 * Records the start of an emergency as an unsynchronized StartEmergency event and stores its GUID
 * as the current emergency, then calls onCompleted.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent

fun startEmergencyEvent(
        emergencyGuid: String,
        event: SOSEvent,
        context: Context,
        onCompleted: () -> Unit
    ) {
        SOSEventsHelper.sosDatabase?.insert(
            SOSDBEvent(
                id = null,
                guid = emergencyGuid,
                type = SOSEventType.StartEmergency.value,
                syncState = SOSSyncState.NotSynchronized.value,
                eventData = event
            )
        )

        // This is stored even when sosDatabase is null, so the current GUID can point to an
        // emergency that has no saved start event.
        SOSEventsHelper.setEmergencyGuid(context, emergencyGuid)

        onCompleted.invoke()
    }
