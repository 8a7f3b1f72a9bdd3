/*
 * Defines a row of the fleet table: a generated key, a guid, the vehicle id, and the event type
 * and sync state as Int codes, plus the event payload, which is stored as JSON.
 */
package ch.jallevik.alpinepro.models.database

import androidx.room.Entity
import androidx.room.PrimaryKey

import ch.jallevik.alpinepro.models.FleetLightEvent
import ch.jallevik.alpinepro.models.FleetLightEventType
import ch.jallevik.alpinepro.models.FleetLightSyncState

/**
 * A null id lets Room assign the next key on insert.
 */
@Entity(tableName = "fleet")
data class FleetLightDBEvent(
        @PrimaryKey(autoGenerate = true)
        var id: Long?,

        var guid: String,

        var type: Int,

        var vehicleId: Long,

        var syncState: Int,

        var eventData: FleetLightEvent?
) {
    // Empty event with default values
    constructor() :
            this(null, "", FleetLightEventType.Start.value, 0, FleetLightSyncState.NotSynchronized.value, FleetLightEvent(0, null))
}
