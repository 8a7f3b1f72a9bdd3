/*
 * Builds the Room database file that holds the fleet table, converting event payloads with
 * FleetLightDBConverters, and hands out one shared instance so every caller gets the same DAO.
 */
package ch.jallevik.alpinepro.models.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [FleetLightDBEvent::class], version = 1)
@TypeConverters(FleetLightDBConverters::class)
abstract class FleetLightDatabase : RoomDatabase(){

    abstract fun fleetLightEventsDataDao(): FleetLightEventsDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees an instance that another thread has
         * stored.
         */
        @Volatile
        private var INSTANCE: FleetLightDatabase? = null

        fun getInstance(context: Context): FleetLightDatabase? {
            // The null check outside the lock spares later calls from locking, and the repeat
            // check inside stops two racing threads from building two databases.
            if (INSTANCE == null) {
                synchronized(FleetLightDatabase::class) {
                    // The application context keeps the database from holding on to an activity.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(
                            context.applicationContext,
                            FleetLightDatabase::class.java,
                            "fleet_light_events_db.db"
                    ).build()
                }
            }
            return INSTANCE
        }

        /**
         * Closes the database and clears the cached reference; the next getInstance call builds a
         * new database.
         */
        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
