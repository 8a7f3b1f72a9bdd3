/*
 * Extension on the SOSEventsHelper companion that rewrites the stored events of one message after
 * a sync attempt, then reports through callbacks. Events are read and written through the shared
 * sosDatabase. onCompleted runs even when the database or its result is null and no event is
 * touched.
 */
package ch.jallevik.alpinepro.utils

import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent

// Re-inserts every event of the message; when synced, the events move to the new guid
suspend fun SOSEventsHelper.Companion.updateMessageSyncedJob(oldGuid: String,
                                        newGuid:Long,
                                        isSynced: Boolean,
                                        onMessageUpdate: (String, Long) -> Unit,
                                        onCompleted: () -> Unit) {
    sosDatabase?.getMessage(oldGuid)?.forEach{ dbEvent ->
        if (isSynced) {
            dbEvent.guid = newGuid.toString()
            // The message nested in eventData carries its own guid, so it is changed too to match
            // the event row.
            dbEvent.eventData?.message?.guid = newGuid.toString()
            dbEvent.eventData?.message?.attachments?.forEach { dbAttachment ->
                dbAttachment.isSynced = true
            }
        }
        // Builds a new SOSDBEvent with the same id. For example, with isSynced false the old guid
        // is kept and NotSynchronized is stored.
        sosDatabase?.insert(SOSDBEvent(dbEvent.id,
                    dbEvent.guid,
                    dbEvent.type,
                    (if (isSynced) SOSSyncState.Synchronized else SOSSyncState.NotSynchronized).value,
                    dbEvent.eventData))
        // Fires once per event rather than once per message, so three events give three calls with
        // the same guids.
        onMessageUpdate(oldGuid, newGuid)
    }
    onCompleted()
}
