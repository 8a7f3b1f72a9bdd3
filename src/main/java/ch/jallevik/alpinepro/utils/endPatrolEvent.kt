/*
 * Records the end of a patrol as an unsynchronized EndPatrol event under the patrol's GUID, resets
 * both the stored patrol GUID and the stored emergency GUID, then calls onCompleted.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent

fun endPatrolEvent(
        patrolGuid: String,
        event: SOSEvent,
        context: Context,
        onCompleted: () -> Unit
    ) {
        // The insert happens before the GUIDs are reset. Without a database, only the reset takes
        // effect.
        SOSEventsHelper.sosDatabase?.insert(
            SOSDBEvent(
                id = null,
                guid = patrolGuid,
                type = SOSEventType.EndPatrol.value,
                syncState = SOSSyncState.NotSynchronized.value,
                eventData = event
            )
        )

        // Ending the patrol clears both the patrol and the emergency GUID.
        SOSEventsHelper.setPatrolGuid(context, "")
        SOSEventsHelper.setEmergencyGuid(context, "")

        onCompleted.invoke()
    }
