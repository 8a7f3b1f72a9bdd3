package ch.jallevik.alpinepro.ui

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.models.database.SOSDBEvent
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.services.LocationUpdatesService
import ch.jallevik.alpinepro.ui.activities.SOSActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

/** Runs the main thread until background work has handed on its result. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The SOS rows, read off the main thread as Room requires. */
fun sosRows(): List<SOSDBEvent> {
    var rows: List<SOSDBEvent>? = null
    thread { rows = SOSEventsHelper.getAllSOSEvents() }.join()
    return rows!!
}

/** The texts of the visible views. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> listOf()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

/** The map stand-in that a map fragment (holding map_layout) draws on. */
fun drawnMap(fragment: androidx.fragment.app.Fragment): GoogleMap {
    var map: GoogleMap? = null
    (fragment.childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment).getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return map!!
}

/** J8: a rescuer opens SOS from the drawer, patrols, raises and ends an emergency, ends the patrol. */
@RunWith(RobolectricTestRunner::class)
class SOSActivityTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(sos = true, roles = listOf("Rescuer")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        SOSDatabase.destroyInstance()
    }

    @Test
    fun patrolAndEmergencyAreRecordedDrawnAndSynced() {
        val activity = Robolectric.buildActivity(SOSActivity::class.java).setup().get()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        fun shownButtons() = listOf(R.id.sos_start_patrol, R.id.sos_end_patrol, R.id.sos_start_emergency, R.id.sos_end_emergency)
            .filter { activity.findViewById<View>(it).visibility == View.VISIBLE }
        fun press(button: Int, state: Int) {
            activity.findViewById<View>(button).performClick()
            waitFor { SOSEventsHelper.getTrackingState(activity) == state && button !in shownButtons() }
        }
        fun fix(latitude: Double) {
            val rows = sosRows().size
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the service's update interval
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                longitude = 11.39
                accuracy = 8f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            waitFor { sosRows().size == rows + 1 }
        }
        fun status() = activity.findViewById<TextView>(R.id.sos_gps_status_text).text.toString()

        assertEquals(listOf(R.id.sos_start_patrol), shownButtons())
        press(R.id.sos_start_patrol, SOSEventsHelper.TrackingStatePatrolling)
        assertEquals(listOf(R.id.sos_end_patrol, R.id.sos_start_emergency), shownButtons())
        fix(47.10)
        fix(47.11)
        assertEquals(app.getString(R.string.sos_gps_status_poor) + " (8.0 m)", status())
        gps.simulateGnssStatus(GnssStatus.Builder().build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.sos_gps_status_good), status())

        press(R.id.sos_start_emergency, SOSEventsHelper.TrackingStateEmergency)
        assertEquals(listOf(R.id.sos_end_emergency), shownButtons())
        fix(47.12)
        fix(47.13)
        press(R.id.sos_end_emergency, SOSEventsHelper.TrackingStatePatrolling)

        // The route: blue patrol, red emergency, blue again from its last point.
        val map = drawnMap(activity.supportFragmentManager.findFragmentById(R.id.sos_map)!!)
        waitFor { map.polylines.size == 3 }
        assertEquals(listOf(Color.BLUE to listOf(47.10, 47.11, 47.12), Color.RED to listOf(47.12, 47.13), Color.BLUE to listOf(47.13)),
            map.polylines.map { line -> line.color to line.points.map { it.latitude } })
        assertEquals(listOf("Start Patrolling", "Start Emergency", "End Emergency"), map.markers.map { it.title })

        // Each change restarts the sync loop, which sends at once.
        waitFor { (backend.server.state.patrols.values.singleOrNull()?.get("positions") as List<*>?)?.size == 4 }
        val patrol = backend.server.state.patrols.values.single()
        assertEquals(1, (patrol["emergencies"] as Map<*, *>).size)

        press(R.id.sos_end_patrol, SOSEventsHelper.TrackingStateNone)
        assertEquals(listOf(R.id.sos_start_patrol), shownButtons())
        waitFor { patrol["finish"] != null }
    }
}
