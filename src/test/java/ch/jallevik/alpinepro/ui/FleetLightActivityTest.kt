/*
 * Drives the fleet tracking screen under Robolectric against the server that BackendRule runs. A
 * driver picks a vehicle and starts; GPS positions are fed through the shadow LocationManager; the
 * driver leaves and comes back, then stops. After each step the test waits until the stored Room
 * records reach the expected type sequence with every row synced, and at the end it checks the
 * events the server received. The second test rotates, closes and destroys the screen. It checks
 * that a known location survives the rotation, that an empty permission result changes nothing,
 * that a late GNSS callback leaves the view model alone, and that the sync timer thread count
 * returns to its starting value. The database, login and vehicle id are process-wide, so each test
 * writes the login it needs before building any activity.
 */
package ch.jallevik.alpinepro.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.waitFor
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.models.database.FleetLightDBEvent
import ch.jallevik.alpinepro.models.database.FleetLightDatabase
import ch.jallevik.alpinepro.services.LocationUpdatesService
import ch.jallevik.alpinepro.ui.activities.FleetLightActivity
import ch.jallevik.alpinepro.ui.activities.SettingsActivity
import ch.jallevik.alpinepro.utils.FleetLightEventsHelper
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.concurrent.thread

/** The stored fleet records, read off the main thread as Room requires. */
fun fleetRows() = arrayOfNulls<List<FleetLightDBEvent>>(1).also { thread { it[0] = FleetLightEventsHelper.getAllEvents() }.join() }[0]!!

/** Fleet tracking from the drawer: vehicle, start, positions on the map, leave, stop, sync. */
@RunWith(RobolectricTestRunner::class)
class FleetLightActivityTest {
    /**
     * Starts the backend for each test; its server state is read at the end to see what the app
     * sent.
     */
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the LocationManager shadow is only looked up when the first position is fed or a
     * GNSS status is simulated.
     */
    private val gps by lazy { shadowOf(app.getSystemService(LocationManager::class.java)) }

    /** Waits until the records are these types (1 start, 2 position, 3 stop), all marked synced. */
    private fun untilSynced(vararg types: Int) = waitFor { fleetRows().let { r -> r.map { it.type } == types.toList() && r.all { it.syncState == 2 } } }

    /** A fix from the GPS; fixes are spaced by the service's 10 s interval. */
    private fun feed(latitude: Double, altitude: Double) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        // Longitude is fixed at 11.39 and accuracy at 5 m, so only latitude and altitude differ
        // between positions in the assertions.
        it.latitude = latitude; it.longitude = 11.39; it.altitude = altitude; it.accuracy = 5f
        // Elapsed realtime is derived from the latitude: 47.1 gives 47.1e12 ns and 47.2 gives
        // 47.2e12 ns, so the positions fed here are 1e11 ns, or 100 s, apart on that clock.
        it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = (latitude * 1e12).toLong()
    })

    /**
     * Walks the view tree from the decor view, depth-first, and returns true when any currently
     * shown TextView has exactly this text; a partial match does not count.
     */
    private fun shows(activity: Activity, text: String): Boolean {
        fun find(view: View): Boolean = view is TextView && view.isShown && view.text.toString() == text ||
                view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) }
        return find(activity.window.decorView)
    }

    /**
     * Reaches the screen the way a user does: it builds the settings activity, fires the fleet
     * item of its navigation menu and builds FleetLightActivity from the intent that item started.
     */
    private fun openFromDrawer(): ActivityController<FleetLightActivity> {
        val drawer = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        drawer.findViewById<NavigationView>(R.id.sidebar_navigation_view).menu.performIdentifierAction(R.id.bottom_bar_item_fleet_light, 0)
        return Robolectric.buildActivity(FleetLightActivity::class.java, shadowOf(drawer).nextStartedActivity).setup()
    }

    @Test
    fun aDriverTracksAVehicleAndTheBackendReceivesTheRoute() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Drops any open database instance, so the helper opens it afresh for this test.
        FleetLightDatabase.destroyInstance()
        SOSEventsHelper.setSyncInterval(app, 3600) // the screen's timer syncs on resume, start and stop only
        // Logs in with fleet access and the Driver role; the vehicle list below and the server's
        // events are checked for this account.
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(fleet = true, roles = listOf("Driver")))
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        // Binding to LocationUpdatesService returns this already created instance's binder, so the
        // test can later call onUnbind on the same service and inspect its notification.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))

        val opened = openFromDrawer()
        val screen = opened.get()
        fun view(id: Int) = screen.findViewById<View>(id)
        // The details and controls stay hidden until a vehicle is chosen.
        assertEquals(View.GONE, view(R.id.fleet_light_details_control_layout).visibility)
        view(R.id.fleet_light_current_vehicle).performClick()
        val list = screen.findViewById<RecyclerView>(R.id.fleet_light_vehicles_recycler_viewer)
        // Runs the work posted to the main looper, so the vehicle list has laid out its rows
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Pickup KR-1"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.recyclerview_fleet_light_vehicle_label).text.toString() })
        list.getChildAt(0).findViewById<CheckBox>(R.id.fleet_driver_toggle_selected).performClick()
        // Checking the row stores vehicle 21, the id whose events are read from the server at the
        // end.
        assertEquals(21L, FleetLightEventsHelper.getVehicleId(app))
        assertEquals(View.VISIBLE, view(R.id.fleet_light_details_control_layout).visibility)
        assertTrue(shows(screen, "Pickup KR-1"))

        view(R.id.fleet_light_start).performClick()
        // Start writes a type 1 record and syncs it at once; with the hour-long interval set
        // above, no timer sync happens in between.
        untilSynced(1)
        // Each position adds one type 2 record, and the test waits for it to be synced before
        // feeding the next, so the record order stays fixed.
        feed(47.1, 1650.0)
        untilSynced(1, 2)
        feed(47.2, 1660.0)
        untilSynced(1, 2, 2)
        // Coordinates are shown as given, and the altitude is shown in metres with one decimal.
        assertTrue(shows(screen, "Lat: 47.2°, Lng: 11.39°, Alt: 1660.0 m"))
        // An empty GNSS status is enough for the screen to show the good GPS state once the main
        // looper has run.
        gps.simulateGnssStatus(GnssStatus.Builder().build())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shows(screen, screen.getString(R.string.sos_gps_status_good)))

        // Leaving the screen unbinds the service, which goes on recording in the foreground
        opened.pause().stop()
        // onUnbind is called directly because the service was created by the test; afterwards the
        // service has to hold a foreground notification to keep recording.
        service.onUnbind(Intent())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        feed(47.3, 1670.0)
        // A position fed while no screen is open still produces a synced position record.
        untilSynced(1, 2, 2, 2)

        // Back on the screen, the stored records give the tracking state and the route
        val again = openFromDrawer().get()
        // Set by the getMapAsync callback, which may run later than the call itself.
        var map: GoogleMap? = null
        (again.supportFragmentManager.findFragmentById(R.id.fleet_light_map)!!.childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment).getMapAsync { map = it }
        waitFor { map!!.polylines.isNotEmpty() }
        // The route is a single polyline through all three positions; on this new screen it is
        // rebuilt from the stored records.
        assertEquals(listOf(47.1, 47.2, 47.3), map!!.polylines.single().points.map { it.latitude })
        // While tracking runs, only the start has a marker.
        assertEquals(listOf("Start"), map!!.markers.map { it.title })
        assertEquals(View.GONE, again.findViewById<View>(R.id.fleet_light_start).visibility)
        again.findViewById<View>(R.id.fleet_light_current_vehicle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // While tracking runs, the vehicle cannot be changed, and the screen says so.
        assertTrue(shows(again, again.getString(R.string.fleet_light_driver_cannot_be_selected)))

        again.findViewById<View>(R.id.fleet_light_stop).performClick()
        untilSynced(1, 2, 2, 2, 3)
        // getValue throws if the server received no events for vehicle 21.
        val sent = backend.server.state.fleetEvents.getValue(21)
        // The server's type codes differ from the stored ones: stored types 1 start, 2 position
        // and 3 stop arrive as 0, 2 and 1.
        assertEquals(listOf(0L, 2L, 2L, 2L, 1L), sent.map { it["type"] })
        // Only position events carry a location, so mapNotNull keeps the three latitudes in the
        // order they were sent.
        assertEquals(listOf(47.1, 47.2, 47.3), sent.mapNotNull { (it["location"] as Map<*, *>?)?.get("latitude") })
    }

    @Test
    fun aTurnedOrClosedScreenLeavesNoCrashSyncTimerOrGpsListener() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(fleet = true, roles = listOf("Driver")))
        FleetLightEventsHelper.setVehicleId(app, 21)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        // Counts the live threads named fleet_light_sync, the name used to find the screen's sync
        // timer.
        fun syncTimers() = Thread.getAllStackTraces().keys.count { it.name == "fleet_light_sync" }
        // The count is taken before the screen exists, so threads left over from earlier tests do
        // not affect the result.
        val timers = syncTimers()
        val screen = Robolectric.buildActivity(FleetLightActivity::class.java).setup()
        val model = ViewModelProviders.of(screen.get()).get(FleetLightViewModel::class.java)
        // The location is set in the view model, which outlives the recreate below.
        model.userLocation.value = LatLng(47.1, 11.39)
        // Turned, the screen gets the known location back before its new map is ready
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // A location taken from a LatLng has no altitude, so 0.0 m is shown.
        assertTrue(shows(screen.get(), "Lat: 47.1°, Lng: 11.39°, Alt: 0.0 m"))
        // A cancelled permission request brings no results
        screen.get().onRequestPermissionsResult(1, arrayOf(), intArrayOf())
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.fleet_light_details_control_layout).visibility)

        screen.pause().stop().destroy()
        // Cleared after destroy, so a write by any GNSS callback still registered would show up as
        // a non-null value.
        model.gpsStatus.value = null
        gps.simulateGnssStatusStopped()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(model.gpsStatus.value)
        // The timer thread may end a little after destroy, so the count is polled until it
        // matches.
        waitFor { syncTimers() == timers }
    }
}
