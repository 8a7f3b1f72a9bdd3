/*
 * Room queries over the SOSEvents table, keyed by uiTrackingId and filtered on the integer column
 * waitingPreProcessingForSynchronization and on type. The update methods rewrite that column only
 * on rows that currently hold the given from value.
 */
package ch.jallevik.alpinepro.models.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SOSEventsDao {

    /**
     * Matches any nonzero sync value, while getNotSyncedEvents matches exactly 1.
     */
    @Query("select * from SOSEvents where waitingPreProcessingForSynchronization != 0 AND guid = :guid")
    fun getMessage(guid: String): List<SOSDBEvent>

    @Query("select * from SOSEvents")
    fun getAll(): List<SOSDBEvent>

    /**
     * Types 3 and 11 are left out here, and they are exactly the rows
     * updatePatrolAndEmergencySyncState changes.
     */
    @Query("select * from SOSEvents where waitingPreProcessingForSynchronization = 1 AND type != 3 AND type != 11")
    fun getNotSyncedEvents(): List<SOSDBEvent>

    @Query("select * from SOSEvents where waitingPreProcessingForSynchronization = 0")
    fun getNotSynced(): List<SOSDBEvent>

    /**
     * REPLACE removes a row whose key conflicts and writes the new one, so inserting an existing
     * event overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sosEvent: SOSDBEvent)

    @Query("delete from SOSEvents where uiTrackingId = :id")
    fun delete(id: Long)

    @Query("UPDATE SOSEvents SET waitingPreProcessingForSynchronization = :to WHERE waitingPreProcessingForSynchronization = :from AND (type == 3 OR type == 11)")
    fun updatePatrolAndEmergencySyncState(from: Int, to: Int)

    @Query("UPDATE SOSEvents SET waitingPreProcessingForSynchronization = :to WHERE waitingPreProcessingForSynchronization = :from")
    fun updateAllSyncState(from: Int, to: Int)

    /**
     * Like updateAllSyncState, but leaves the rows whose id is above lastId.
     */
    @Query("UPDATE SOSEvents SET waitingPreProcessingForSynchronization = :to WHERE waitingPreProcessingForSynchronization = :from AND uiTrackingId <= :lastId")
    fun updateSyncStateUpTo(from: Int, to: Int, lastId: Long)
}
