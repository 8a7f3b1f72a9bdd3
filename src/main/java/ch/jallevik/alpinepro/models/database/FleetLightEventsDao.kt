/*
 * Reads and writes fleet rows; sync state codes below 2 count as not yet synchronized, and the
 * update methods move whole groups of rows between states.
 */
package ch.jallevik.alpinepro.models.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FleetLightEventsDao {

    /**
     * With IGNORE, a row whose id already exists is dropped and the stored row is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(event: FleetLightDBEvent)

    @Query("DELETE FROM fleet where id=:id")
    fun delete(id: Long)

    @Query("DELETE FROM fleet")
    fun deleteAll()

    @Query("SELECT * FROM fleet")
    fun getAll(): List<FleetLightDBEvent>

    @Query("SELECT * FROM fleet WHERE syncState<2")
    fun getNotSynced(): List<FleetLightDBEvent>

    /**
     * Runs the same query as getNotSynced.
     */
    @Query("SELECT * FROM fleet WHERE syncState<2")
    fun getNotSyncedEvents(): List<FleetLightDBEvent>

    /**
     * Only rows in the from state change; rows in other states stay as they are.
     */
    @Query("UPDATE fleet SET syncState=:to WHERE syncState=:from")
    fun updateAllSyncState(from: Int, to: Int)

    /**
     * Like updateAllSyncState, but leaves the rows whose id is above lastId.
     */
    @Query("UPDATE fleet SET syncState=:to WHERE syncState=:from AND id<=:lastId")
    fun updateSyncStateUpTo(from: Int, to: Int, lastId: Long)
}
