/*
 * Drives LocationUpdatesService under Robolectric by feeding simulated GPS fixes through the
 * shadow LocationManager. The first test stores a login allowing SOS and fleet, binds the service,
 * opens the SOS screen and starts a patrol and a fleet event. It then checks that one fix reaches
 * the screen's view model, the server's fleet events and the local SOS events, and that the
 * foreground notification's Stop action ends tracking. The second test collects the service's
 * local broadcasts and checks how the accuracy setting decides which broadcasts carry a latitude.
 */
package ch.jallevik.alpinepro.services

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.waitFor
import ch.jallevik.alpinepro.models.database.FleetLightDatabase
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.ui.account
import ch.jallevik.alpinepro.ui.activities.SOSActivity
import ch.jallevik.alpinepro.utils.FleetLightEventsHelper
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.SOSViewModel
import com.squareup.picasso.PicassoProvider
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The location service records fixes while tracking, hands them to the screen and goes to the foreground. */
@RunWith(RobolectricTestRunner::class)
class LocationUpdatesServiceTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Counts the fixes fed so far; the first fix is stamped 60 s of elapsed realtime, the second
     * 120 s, and so on.
     */
    private var fixes = 0L

    /** A GPS fix, each one a minute after the one before. */
    private fun feed(latitude: Double, accuracy: Float?) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 9.84
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = ++fixes * 60_000_000_000L
            // With null the accuracy stays unset, so Location reports no accuracy and
            // getAccuracy() returns 0, which the second test reads back.
            accuracy?.let { this.accuracy = it }
        })
        // Idling the main looper runs the listener callbacks, and anything they post, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The service's handler threads still running. */
    private fun serviceThreads() = Thread.getAllStackTraces().keys.count { it.name == "LocationUpdatesService" }

    @Test
    fun whileTrackingFixesAreRecordedAndShownAndTheNotificationsStopEndsThem() {
        val threads = serviceThreads()
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(sos = true, fleet = true, roles = listOf("Rescuer")))
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        SOSDatabase.destroyInstance()
        FleetLightDatabase.destroyInstance()
        val controller = Robolectric.buildService(LocationUpdatesService::class.java).create()
        val service = controller.get()
        // Robolectric makes no real binding; registering this instance's binder lets a bindService
        // for this component, such as one from the SOS screen, connect to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        val screen = Robolectric.buildActivity(SOSActivity::class.java).setup()
        FleetLightEventsHelper.initializeDB(app)
        FleetLightEventsHelper.setVehicleId(app, 21)
        // await blocks until the helper calls its completion callback, so both events exist before
        // the first fix is fed.
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { FleetLightEventsHelper.startEvent(app, 21, it) }

        feed(46.5, 5f)

        // The screen's view model holds the fix once the looper has been idled. The server and
        // database writes are checked with waitFor, which keeps idling until the condition holds
        // or 20 s pass.
        assertEquals(46.5, ViewModelProviders.of(screen.get()).get(SOSViewModel::class.java).userLocation.value?.latitude)
        // Fleet events are kept per vehicle id on the server; vehicle 21, set above, must have an
        // event whose location latitude is 46.5.
        waitFor { backend.server.state.fleetEvents[21]?.any { (it["location"] as Map<*, *>?)?.get("latitude") == 46.5 } == true }
        waitFor {
            var latitudes = listOf<Double?>()
            // The events are read on a separate thread, which is joined before the check, so the
            // query is not made from the test's main thread.
            thread { latitudes = SOSEventsHelper.getAllSOSEvents()!!.map { it.eventData?.location?.latitude } }.join()
            46.5 in latitudes
        }

        // The screen goes away while tracking: the service goes to the foreground
        screen.pause().stop()
        // With the screen stopped and the binding released, the service must have posted a
        // foreground notification titled SOS with a single Stop action.
        controller.unbind()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("SOS", notification.extras.getString(Notification.EXTRA_TITLE))
        val stop = notification.actions.single()
        assertEquals("Stop", stop.title)

        // Replays the Stop action's saved intent as a start command with startId 2. The service
        // must then stop itself and remove every location listener.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(emptyList<Any>(), shadowOf(locationManager).getLocationUpdateListeners())
        controller.destroy()
        // Waits until the number of threads named LocationUpdatesService drops back to the count
        // taken at the start.
        waitFor { serviceThreads() == threads }
    }

    @Test
    fun onlyAccurateFixesCarryAPositionWhenTheSettingAsksForIt() {
        // Updates are requested directly, with no login or screen. The receiver listens for the
        // action that getIntentFilterBroadcast returns.
        Robolectric.buildService(LocationUpdatesService::class.java).create().get().requestLocationUpdates()
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter(LocationUpdatesService.getIntentFilterBroadcast(app)))

        // This fix is fed before the setting is on, so even a 40 m accuracy carries its latitude.
        feed(1.0, 40f)
        SOSEventsHelper.setTrackingOnlyWhenAccurate(app, true)
        // From here a fix needs an accuracy of at most 15 m. At 15.5 no latitude is sent, at
        // exactly 15 it is, and a fix without accuracy gets none.
        SOSEventsHelper.setAccuracy(app, 15)
        feed(2.0, 15.5f)
        feed(3.0, 15f)
        feed(4.0, null)

        assertEquals(listOf(1.0, null, 3.0, null),
            received.map { if (it.hasExtra(LocationUpdatesService.ExtraLatitudeKey)) it.getDoubleExtra(LocationUpdatesService.ExtraLatitudeKey, 0.0) else null })
        // Accuracy is sent with every broadcast; the fix without accuracy reports 0.
        assertEquals(listOf(40f, 15.5f, 15f, 0f), received.map { it.getFloatExtra(LocationUpdatesService.ExtraAccuracyKey, -1f) })
    }
}
