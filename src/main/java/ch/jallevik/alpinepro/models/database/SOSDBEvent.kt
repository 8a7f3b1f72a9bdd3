/*
 * Defines a row of the sos table: a generated key, a guid, the type and sync state as Int codes,
 * and an SOSEvent payload stored as JSON.
 */
package ch.jallevik.alpinepro.models.database

import androidx.room.Entity
import androidx.room.PrimaryKey

import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState

/**
 * A null id lets Room assign the key on insert.
 */
@Entity(tableName = "sos")
data class SOSDBEvent(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,

        var guid: String,

        var type: Int,

        var syncState: Int,

        var eventData: SOSEvent?
) {
    // Empty event with default values
    constructor() : this(null, "", SOSEventType.StartPatrol.value, SOSSyncState.NotSynchronized.value, SOSEvent(0, null, null))
}
