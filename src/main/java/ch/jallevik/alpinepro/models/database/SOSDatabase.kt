/*
 * Room database for the SOSEvents table, reached through one lazily built instance. getInstance
 * builds it on the first call and returns the same object afterwards; destroyInstance closes it so
 * the next call builds a new one.
 */
package ch.jallevik.alpinepro.models.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(SOSDBEvent::class), version = 1, exportSchema = false)
abstract class SOSDatabase : RoomDatabase() {

    abstract fun sosEventsDataDao(): SOSEventsDao

    companion object {
        private var INSTANCE: SOSDatabase? = null

        fun getInstance(context: Context): SOSDatabase? {
            if (INSTANCE == null) {
                synchronized(SOSDatabase::class) {
                    // The second null check inside the lock stops two threads that both passed the
                    // outer check from building two databases.
                    INSTANCE = INSTANCE ?: Room.databaseBuilder(context.applicationContext,
                            SOSDatabase::class.java, "sos_events_db.db")
                            .build()
                }
            }
            return INSTANCE
        }

        /**
         * Closes the database and drops the reference; the next getInstance builds a new database
         * object.
         */
        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
