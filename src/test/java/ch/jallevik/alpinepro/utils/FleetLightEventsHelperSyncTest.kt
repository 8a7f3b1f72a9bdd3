/*
 * Checks the fleet light tracking helper against the backend that BackendRule serves. It covers a
 * session stored as start, position and end rows, a sync refused for wrong credentials and then
 * accepted, and the boundary between rows read for a request and rows stored afterwards. It also
 * covers how stored rows are turned into request records. The first three tests rebuild the
 * database through destroyInstance and initializeDB, so no rows carry over; the last sets the
 * helper's database to null and uses only rows it builds itself. Callback-style helper calls are
 * wrapped in await, which hands over a completion callback and waits for it.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.location.Location
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.FleetLightEvent
import ch.jallevik.alpinepro.models.FleetLightLocation
import ch.jallevik.alpinepro.models.FleetLightRequestLocation
import ch.jallevik.alpinepro.models.database.FleetLightDBEvent
import ch.jallevik.alpinepro.models.database.FleetLightDatabase
import ch.jallevik.alpinepro.ui.fleetRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FleetLightEventsHelperSyncTest {
    @get:Rule
    val backend = BackendRule()
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Only the latitude varies between positions, so stored rows can be told apart by it; the time
     * is the current clock.
     */
    private fun fix(latitude: Double) = Location("gps").apply {
        this.latitude = latitude
        longitude = 11.39
        time = System.currentTimeMillis()
    }

    @Test
    fun trackingFollowsTheStoredSessionAndPositionsAreRecordedOnlyWhileItRuns() {
        FleetLightDatabase.destroyInstance()
        FleetLightEventsHelper.initializeDB(context)
        FleetLightEventsHelper.setVehicleId(context, 21)
        // Not awaited: no session is running yet, and the three rows checked below show that this
        // 47.0 position was not stored.
        FleetLightEventsHelper.addEvent(context, fix(47.0)) {}
        assertEquals(0, FleetLightEventsHelper.getTrackingState(context))

        await { FleetLightEventsHelper.startEvent(context, 21, it) }
        assertEquals(1, FleetLightEventsHelper.getTrackingState(context))
        await { FleetLightEventsHelper.addEvent(context, fix(47.1), it) }
        await { FleetLightEventsHelper.endEvent(context, 21, it) }
        assertEquals(0, FleetLightEventsHelper.getTrackingState(context))

        val rows = fleetRows()
        // Database types are 1 for start, 2 for position and 3 for end; the whole session shares
        // one guid and the vehicle id 21.
        assertEquals(listOf(1, 2, 3), rows.map { it.type })
        assertEquals(1, rows.map { it.guid }.distinct().size)
        assertEquals(listOf(21L, 21L, 21L), rows.map { it.vehicleId })
        // rows[1] is the position row, holding the 47.1 fix added while the session ran.
        assertEquals(47.1, rows[1].eventData?.location?.latitude)
    }

    @Test
    fun aRefusedSyncLeavesTheRecordsToBeSentAgain() {
        // With a wrong password the backend answers 401, so the first sync must report false.
        HelperLogin.setDetails(context, EMAIL, "wrong", TENANT, null)
        FleetLightDatabase.destroyInstance()
        FleetLightEventsHelper.initializeDB(context)
        // A single start row is the only record to sync.
        await { FleetLightEventsHelper.startEvent(context, 21, it) }
        var result: Boolean? = null
        val logged = mutableListOf<String>()
        // Collects the text of every record logged under the okhttp3.OkHttpClient logger during
        // the refused sync; it is removed right after, so it holds nothing from later calls.
        val log = object : Handler() { override fun publish(record: LogRecord) { logged.add(record.message) }; override fun flush() {}; override fun close() {} }
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(log)
        await { done -> FleetLightEventsHelper.synchronize(context) { result = it; done() } }
        Logger.getLogger("okhttp3.OkHttpClient").removeHandler(log)
        assertEquals(false, result)
        // The refused sync leaves the row at sync state 0, so the next sync picks it up again.
        assertEquals(listOf(0), fleetRows().map { it.syncState })
        // The request went out, but neither its credentials nor its body went to the log
        assertTrue(logged.any { "sendLightRequests" in it } && logged.none { "Authorization" in it || "foreignKey" in it })

        HelperLogin.setDetails(context, EMAIL, PASSWORD, TENANT, null)
        await { done -> FleetLightEventsHelper.synchronize(context) { result = it; done() } }
        assertEquals(true, result)
        assertEquals(listOf(2), fleetRows().map { it.syncState })
        // State 2 marks the row as synced. The server keeps events per vehicle, and the start row
        // arrives with wire type 0 (database type 1). The backend's parser turns whole numbers
        // into Long, hence 0L.
        assertEquals(listOf(0L), backend.server.state.fleetEvents.getValue(21).map { it["type"] })
    }

    @Test
    fun aPositionStoredWhileARequestIsBuiltWaitsForTheNextRequest() {
        FleetLightDatabase.destroyInstance()
        FleetLightEventsHelper.initializeDB(context)
        await { FleetLightEventsHelper.startEvent(context, 21, it) }
        // Read before the position is added, so the list holds only the start row.
        val read = fleetRows()
        await { FleetLightEventsHelper.addEvent(context, fix(47.1), it) }
        // Only rows in the list passed in get state 1; the position stored after the read stays at
        // 0.
        thread { FleetLightEventsHelper.getSyncRequestData(read) }.join()
        assertEquals(listOf(1, 0), fleetRows().map { it.syncState })
    }

    @Test
    fun theRequestCarriesEachRecordInItsWireForm() {
        // The request is built from rows made in this test, with no database set on the helper.
        FleetLightEventsHelper.database = null
        // The expected timestamps use this pattern in the default time zone and must equal the
        // strings the helper writes.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // The fix carries its own time, 60 seconds after the start, while its row's event time is
        // 61 seconds after.
        val position = FleetLightLocation(47.1, 11.39, 1_600_000_060_000, 1650.0, 90f, 3f, 5f)
        val request = FleetLightEventsHelper.getSyncRequestData(listOf(
            FleetLightDBEvent(1, "session", 1, 21, 0, FleetLightEvent(1_600_000_000_000, null)),
            FleetLightDBEvent(2, "session", 2, 21, 0, FleetLightEvent(1_600_000_061_000, position)),
            FleetLightDBEvent(3, "session", 2, 21, 0, FleetLightEvent(1_600_000_062_000, null)),
            FleetLightDBEvent(4, "session", 3, 21, 0, FleetLightEvent(1_600_000_120_000, null))))!!

        // Four rows give three records: database types 1, 2 and 3 map to wire types 0, 2 and 1,
        // and the type 2 row without a location is left out.
        assertEquals(listOf(0, 2, 1), request.map { it.type })
        assertEquals(listOf(21L, 21L, 21L), request.map { it.vehicleId })
        assertEquals(listOf("session", "session", "session"), request.map { it.foreignKey })
        // Start and end records carry their event times, but the position record carries its fix
        // time, 1_600_000_060_000, not its row's 1_600_000_061_000.
        assertEquals(listOf(1_600_000_000_000, 1_600_000_060_000, 1_600_000_120_000).map { format.format(Date(it)) }, request.map { it.timestamp })
        // The wire location keeps the coordinates, the altitude and the three float values, but
        // not the time, which has moved into the timestamp.
        assertEquals(listOf(null, FleetLightRequestLocation(47.1, 11.39, 1650.0, 90f, 3f, 5f), null), request.map { it.location })
        // An empty list gives null, not an empty request.
        assertNull(FleetLightEventsHelper.getSyncRequestData(listOf()))
    }
}
