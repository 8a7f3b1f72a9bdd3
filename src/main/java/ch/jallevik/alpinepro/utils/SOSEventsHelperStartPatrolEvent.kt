/*
 * Stores a start-patrol event under the given guid and makes that guid the current patrol,
 * clearing the emergency guid, before calling back.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context

import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent

/**
 * Insert a StartPatrolEvent
 */
internal fun runStartPatrolEvent(patrolGuid: String, event: SOSEvent, context: Context,
                                onCompleted: () -> Unit) {

    // With no database the insert is skipped, yet both guids are still set and onCompleted still
    // runs.
    SOSEventsHelper.sosDatabase?.insert(
        SOSDBEvent(
            null,
            patrolGuid,
            SOSEventType.StartPatrol.value,
            SOSSyncState.NotSynchronized.value,
            event
        )
    )

    SOSEventsHelper.setPatrolGuid(context, patrolGuid)
    SOSEventsHelper.setEmergencyGuid(context, "")

    onCompleted()
}
