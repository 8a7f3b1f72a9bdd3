/*
 * Runs the SOS screens of a rescuer account end to end under Robolectric. setUp logs in with SOS
 * rights, grants fine location, binds the location service to a created instance and resets the
 * SOS database, so each test starts with no stored events. Tests record events either through the
 * screens' buttons or through SOSEventsHelper calls wrapped in await, so each callback finishes
 * before the next step. They then check the Room rows, read on a background thread, and the
 * server's state. Screens whose sync loop runs are destroyed at the end so that the loop stops.
 */
package ch.jallevik.alpinepro.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.waitFor
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.models.SOSMessageFormatGroup
import ch.jallevik.alpinepro.models.database.SOSDBEvent
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.services.LocationUpdatesService
import ch.jallevik.alpinepro.ui.activities.SOSActivity
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity
import ch.jallevik.alpinepro.ui.activities.SOSTimelineActivity
import ch.jallevik.alpinepro.ui.activities.SettingsActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.SOSViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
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
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlin.concurrent.thread

/** The SOS screens, run as the rescuer runs them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SOSScreensTest {
    /**
     * The sync assertions read the patrols and messages on this rule's server.
     */
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // PicassoProvider holds the context Picasso's singleton uses, and these screens load
        // images through Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // These are the credentials the server accepts. Later tests swap in a wrong password to
        // make it refuse, then restore this call.
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(sos = true, roles = listOf("Rescuer")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        // Binding to LocationUpdatesService hands back this created service's binder, so the
        // screens bind to a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationUpdatesService::class.java), service.onBind(Intent()))
        // Drops the previous test's database instance before initialising, so rows() sees only
        // this test's events.
        SOSDatabase.destroyInstance()
        SOSEventsHelper.initializeDB(app)
    }

    /** Room refuses the main thread. */
    private fun rows(): List<SOSDBEvent> = arrayOfNulls<List<SOSDBEvent>>(1).also { thread { it[0] = SOSEventsHelper.getAllSOSEvents() }.join() }[0]!!

    /**
     * Collects the text of every visible TextView, depth first in child order. A hidden group
     * hides its whole subtree, so its children are skipped even if they are visible themselves.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * getMapAsync delivers its callback through the main looper, so idling it sets map before it
     * is returned. Both screens keep their map under task_details_map in their fragment.
     */
    private fun drawnMap(fragment: Fragment): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Fails the test if the callback has not run.
        return map!!
    }

    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick()

    @Test
    fun patrolAndEmergencyAreRecordedDrawnAndSynced() {
        // The SOS screen is reached through another screen's side menu, so it is started with the
        // intent that menu built.
        val drawerScreen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        drawerScreen.findViewById<NavigationView>(R.id.sidebar_navigation_view).menu.performIdentifierAction(R.id.bottom_bar_item_sos, 0)
        val screen = Robolectric.buildActivity(SOSActivity::class.java, shadowOf(drawerScreen).nextStartedActivity).setup()
        val activity = screen.get()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // The visible buttons in a fixed order, so comparing lists compares the whole button
        // state.
        fun shownButtons() = listOf(R.id.sos_start_patrol, R.id.sos_end_patrol, R.id.sos_start_emergency, R.id.sos_end_emergency)
            .filter { activity.findViewById<View>(it).visibility == View.VISIBLE }
        fun press(button: Int, state: Int, shown: List<Int>) {
            click(activity.window.decorView, button)
            // Waits until both the stored tracking state and the shown buttons match.
            waitFor { SOSEventsHelper.getTrackingState(activity) == state && shownButtons() == shown }
        }
        fun fix(latitude: Double) {
            // Records one fix and waits for its row: a row count one higher shows the fix was
            // stored.
            val count = rows().size
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the service's update interval
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                longitude = 11.39
                accuracy = 8f
                // Stamped with the current elapsed time.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            waitFor { rows().size == count + 1 }
        }
        fun status() = activity.findViewById<TextView>(R.id.sos_gps_status_text).text.toString()
        // Null until the server holds a patrol; after that, the number of positions it holds.
        fun sentPositions() = (backend.server.state.patrols.values.singleOrNull()?.get("positions") as List<*>?)?.size

        assertEquals(listOf(R.id.sos_start_patrol), shownButtons())
        press(R.id.sos_start_patrol, SOSEventsHelper.TrackingStatePatrolling, listOf(R.id.sos_end_patrol, R.id.sos_start_emergency))
        // Each change restarts the sync loop, which sends at once; a fix recorded while a sync
        // builds its request waits for the loop's next request, so fixes wait for this one.
        waitFor { sentPositions() == 0 }
        fix(47.10)
        fix(47.11)
        // An 8 m fix before any satellite status reads as poor, with the accuracy appended.
        assertEquals(app.getString(R.string.sos_gps_status_poor) + " (8.0 m)", status())
        gps.simulateGnssStatus(GnssStatus.Builder().build())
        shadowOf(Looper.getMainLooper()).idle()
        // An empty GNSS status, delivered through the main looper, turns the status to good.
        assertEquals(app.getString(R.string.sos_gps_status_good), status())
        press(R.id.sos_start_emergency, SOSEventsHelper.TrackingStateEmergency, listOf(R.id.sos_end_emergency))
        // Starting the emergency sends the two patrol fixes.
        waitFor { sentPositions() == 2 }
        fix(47.12)
        fix(47.13)
        press(R.id.sos_end_emergency, SOSEventsHelper.TrackingStatePatrolling, listOf(R.id.sos_end_patrol, R.id.sos_start_emergency))

        // The route: blue patrol, red emergency, blue again from its last point.
        val map = drawnMap(activity.supportFragmentManager.findFragmentById(R.id.sos_map)!!)
        waitFor { map.polylines.size == 3 }
        assertEquals(listOf(Color.BLUE to listOf(47.10, 47.11, 47.12), Color.RED to listOf(47.12, 47.13), Color.BLUE to listOf(47.13)),
            map.polylines.map { line -> line.color to line.points.map { it.latitude } })
        // One marker for each state change, in order.
        assertEquals(listOf("Start Patrolling", "Start Emergency", "End Emergency"), map.markers.map { it.title })

        // The two emergency fixes arrive after it ends.
        waitFor { sentPositions() == 4 }
        val patrol = backend.server.state.patrols.values.single()
        // The patrol holds the one emergency.
        assertEquals(1, (patrol["emergencies"] as Map<*, *>).size)
        press(R.id.sos_end_patrol, SOSEventsHelper.TrackingStateNone, listOf(R.id.sos_start_patrol))
        // Ending the patrol sends its finish.
        waitFor { patrol["finish"] != null }

        listOf(R.id.sos_timeline, R.id.sos_new_message).forEach { click(activity.window.decorView, it) }
        assertEquals(setOf(SOSTimelineActivity::class.java.name, SOSMessageActivity::class.java.name),
            List(2) { shadowOf(activity).nextStartedActivity.component!!.className }.toSet())
        val model = ViewModelProviders.of(activity).get(SOSViewModel::class.java)
        // The status before the screen goes. A later status event must leave it as it is.
        val lastStatus = model.gpsStatus.value
        screen.pause().stop().destroy() // ends the sync loop
        // The screen's GPS status listener goes with it.
        gps.simulateGnssStatusStarted()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(lastStatus, model.gpsStatus.value)
    }

    /** A turned screen keeps the position it holds, and shows it before its new map is ready. */
    @Test
    fun theScreenTurnsWithAPosition() {
        val screen = Robolectric.buildActivity(SOSActivity::class.java).setup()
        // The location text below uses the first three values as latitude, longitude and altitude.
        screen.get().onGeolocationReceived(47.1, 11.39, 1200.0, 8f)
        screen.recreate()
        // The position is shown after the recreate, before the map is ready.
        assertEquals("Lat: 47.1°, Lng: 11.39°, Alt: 1200.0 m", screen.get().findViewById<TextView>(R.id.sos_current_location).text.toString())
        screen.pause().stop().destroy() // ends the sync loop
    }

    /**
     * Stores one location event at a fixed point; done runs once it is stored.
     */
    private fun locate(done: () -> Unit) = SOSEventsHelper.addLocation(app, Location("gps").apply { latitude = 47.1; longitude = 11.3 }, done)

    @Test
    fun theTimelineShowsOperationsWithTheirMessagesSyncsOpensAndClears() {
        // Each await holds until the helper's callback runs. This fixes the stored order: patrol,
        // location, emergency, message, emergency end, patrol end.
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { locate(it) }
        await { SOSEventsHelper.startEmergencyEvent(app, it) }
        val message = SOSMessageFormat(groups = listOf(SOSMessageFormatGroup(1, "Incident", listOf(SOSMessageFormatEntry(2, "Place", "Hut", true, 1, "", 200)))),
            attachments = mutableListOf(), location = null, locked = false)
        await { SOSEventsHelper.addMessage(app, message, LatLng(47.2, 11.4), 0L, false, it) }
        await { SOSEventsHelper.endEmergencyEvent(app, it) }
        await { SOSEventsHelper.endPatrolEvent(app, it) }
        // done is passed to the first and third callbacks, and await waits for it twice.
        await(2) { done -> SOSEventsHelper.synchronize(app, { done() }, { _, _ -> }, { done() }) }
        // A second patrol after the sync, so its start and position remain unsynced.
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { locate(it) }

        val timeline = Robolectric.buildActivity(SOSTimelineActivity::class.java).setup()
        val activity = timeline.get()
        val list = activity.findViewById<RecyclerView>(R.id.sos_timeline_recycler_viewer)
        // Measuring and laying out at 1000 by 3000 px makes the recycler bind its cards. They are
        // then read in layout order.
        fun cards() = list.run { measure(0, 0); layout(0, 0, 1000, 3000); (0 until childCount).map { getChildAt(it) } }
        fun notSynced() = cards().map { it.findViewById<View>(R.id.sos_timeline_not_synced_indicator).visibility == View.VISIBLE }
        waitFor { list.visibility == View.VISIBLE }

        // The open patrol first, its new position not synced; the ended one holds the emergency and its message.
        val (open, ended) = cards()
        // The open patrol has no end; the ended patrol shows its end and the message's Place
        // value, including its trailing spaces.
        assertTrue("Patrol end" !in texts(open) && listOf("Patrol end", "Place: Hut    ").all { it in texts(ended) })
        assertEquals(2, ended.findViewById<ViewGroup>(R.id.sos_timeline_patrol_emergency_list).childCount)
        assertEquals(listOf(true, false), notSynced())

        click(activity.window.decorView, R.id.sos_timeline_manually_sync)
        // After the manual sync, both cards read synced and the list is shown again.
        waitFor { notSynced() == listOf(false, false) && list.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sos_timeline_manually_sync_container).visibility)
        // The open patrol still shows no end after syncing.
        assertTrue("Patrol end" !in texts(cards()[0]))

        // The message opens with its stored values and is sent from there; once sent it opens read-only.
        fun openMessage(): SOSMessageActivity {
            // The message is the second row of the ended patrol's emergency list.
            cards()[1].findViewById<ViewGroup>(R.id.sos_timeline_patrol_emergency_list).getChildAt(1).performClick()
            return Robolectric.buildActivity(SOSMessageActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
        }
        // The Place entry's text, and whether it can be edited.
        fun place(message: SOSMessageActivity) = message.findViewById<EditText>(R.id.sos_view_text_property_value).run { text.toString() to isEnabled }
        val opened = openMessage()
        assertEquals("Hut" to true, place(opened))
        click(opened.window.decorView, R.id.sos_message_send)
        waitFor { opened.isFinishing }
        // Sending from the opened message marks it forwarded on the server.
        assertEquals(true, backend.server.state.messages.values.single()["Forwarded"])
        // Pausing and resuming the timeline makes it read its rows again before the message is
        // reopened.
        timeline.pause().resume()
        waitFor { list.visibility == View.VISIBLE }
        val sent = openMessage()
        assertEquals("Hut" to false, place(sent))
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.sos_message_create, R.id.sos_message_send_container).map { sent.findViewById<View>(it).visibility })

        activity.onOptionsItemSelected(RoboMenuItem(R.id.sos_timeline_clear))
        // Clearing empties the list, and the list stays shown while empty.
        waitFor { list.adapter!!.itemCount == 0 && list.visibility == View.VISIBLE }
    }

    /** A manual sync that the backend refuses (here of a message back-dated into an ended patrol) can be tapped again. */
    @Test
    fun aRefusedManualSyncCanBeRetried() {
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { SOSEventsHelper.endPatrolEvent(app, it) }
        await(2) { done -> SOSEventsHelper.synchronize(app, { done() }, { _, _ -> }, { done() }) }
        val message = SOSMessageFormat(groups = listOf(), attachments = mutableListOf(), location = null, locked = false)
        // Stamped with the last row's time, which is the patrol end, so the message falls inside
        // the ended patrol.
        await { SOSEventsHelper.addMessage(app, message, LatLng(47.2, 11.4), rows().last().eventData!!.timestamp, false, it) }
        val activity = Robolectric.buildActivity(SOSTimelineActivity::class.java).setup().get()
        val sync = activity.findViewById<View>(R.id.sos_timeline_manually_sync)
        waitFor { sync.visibility == View.VISIBLE }

        // A wrong password makes the server refuse the sync.
        HelperLogin.setDetails(app, EMAIL, "wrong", TENANT, account(sos = true, roles = listOf("Rescuer")))
        sync.performClick()
        // The message row's syncState is back at 0, and the button is shown again.
        waitFor { rows().last().syncState == 0 && sync.visibility == View.VISIBLE }
        // Nothing shows the sync as still running.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sos_timeline_manually_sync_in_progress_container).visibility)
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(sos = true, roles = listOf("Rescuer")))
        sync.performClick()
        waitFor { backend.server.state.messages.size == 1 }
    }

    /**
     * By default there are no extras, which gives a live message. Back-dated messages pass the
     * intent the SOS screen started.
     */
    private fun open(intent: Intent = Intent(app, SOSMessageActivity::class.java)) =
        Robolectric.buildActivity(SOSMessageActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /** The entry views of all group cards, in the order of the backend's format. */
    private fun entries(activity: SOSMessageActivity) = activity.findViewById<ViewGroup>(R.id.sos_message_details_container).let { cards ->
        (0 until cards.childCount).flatMap { card -> cards.getChildAt(card).findViewById<ViewGroup>(R.id.group_container).let { group -> (0 until group.childCount).map { group.getChildAt(it) } } }
    }

    /** An entry's label: a date's or list's title, a text's hint. */
    private fun label(entry: View) = ((entry.findViewById<TextView?>(R.id.view_property_datetime_title) ?: entry.findViewById<TextView?>(R.id.view_property_combobox_title))?.text
        ?: entry.findViewById<TextInputLayout>(R.id.sos_view_text_property_layout).hint).toString()

    /**
     * Clicks the entry's button, then answers the dialog it opens.
     */
    private fun pick(entry: View, id: Int, set: AlertDialog.() -> Unit) {
        click(entry, id)
        answer(set)
    }

    private fun answer(set: AlertDialog.() -> Unit) {
        (ShadowDialog.getLatestDialog() as AlertDialog).apply(set).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the dialog's listener.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun save(activity: SOSMessageActivity) {
        click(activity.window.decorView, R.id.sos_message_create)
        // Saving shows the send container; the wait ends once it appears.
        waitFor { activity.findViewById<View>(R.id.sos_message_send_container).visibility == View.VISIBLE }
    }

    @Test
    fun aLiveMessageIsFilledSavedToTheEmergencyAndSent() {
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { SOSEventsHelper.startEmergencyEvent(app, it) }
        val activity = open()
        val entries = entries(activity)
        // The entries in the backend format's order.
        assertEquals(listOf("Report time", "Place", "Avalanche size", "Time of event", "Date of birth", "Injuries"), entries.map { label(it) })
        // Fills the report time with the current time.
        click(entries[0], R.id.view_property_add_time_now)
        // Item 2 of the size list, which the sent description shows as large.
        entries[2].findViewById<Spinner>(R.id.view_property_combobox).setSelection(2)
        // DatePickerDialog months count from 0, so 2020, 1, 3 is 3 February 2020. With the 9:07
        // picked below it is sent as 2020-02-03T09:07:00.
        pick(entries[3], R.id.view_property_date_value) { (this as DatePickerDialog).updateDate(2020, 1, 3) }
        pick(entries[3], R.id.view_property_time_value) { (this as TimePickerDialog).updateTime(9, 7) }
        // 1990, 4, 6 is 6 May 1990. With no time picked it is sent at 00:00:00.
        pick(entries[4], R.id.view_property_date_value) { (this as DatePickerDialog).updateDate(1990, 4, 6) }
        val injuries = entries[5].findViewById<Spinner>(R.id.view_property_combobox)
        // Items 1 and 3 of the injuries list are checked through their drop-down views and sent as
        // arm, back.
        listOf(1, 3).forEach { (injuries.adapter.getDropDownView(it, null, injuries) as CheckBox).isChecked = true }
        // A tap on the map at 47.3, 11.5 sets the message location, shown with six decimals and
        // altitude 0.0.
        drawnMap(activity.supportFragmentManager.findFragmentById(R.id.sos_message_details_map)!!).onMapClickListener.onMapClick(LatLng(47.3, 11.5))
        assertEquals("Lat: 47.300000°, Lng: 11.500000°, Alt: 0.0", activity.findViewById<EditText>(R.id.sos_message_details_map_user_location).text.toString())
        click(activity.window.decorView, R.id.sos_message_details_attachments_add)
        val photo = File(app.filesDir, "avalanche.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The add button started the picker; its result hands back a three-byte file as an image.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("ExtraReturnImagePathKey", photo.path))
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.sos_message_details_recycler_viewer).adapter!!.itemCount)

        val before = System.currentTimeMillis()
        save(activity)
        val saved = rows().last().eventData!!
        assertEquals(SOSEventsHelper.getEmergencyGuid(app), saved.message!!.emergencyGuid)
        // The first save stores the message under the current emergency, stamped no earlier than
        // before.
        assertTrue(saved.timestamp >= before)

        // Place is required and still empty.
        click(activity.window.decorView, R.id.sos_message_send)
        shadowOf(Looper.getMainLooper()).idle()
        // The required-fields error shows, and nothing reaches the server.
        assertTrue(app.getString(R.string.sos_message_error_required_fields) in texts(activity.window.decorView))
        assertTrue(backend.server.state.messages.isEmpty())

        entries[1].findViewById<EditText>(R.id.sos_view_text_property_value).setText("Hut")
        // Saving again stores the filled Place.
        save(activity)
        // A send the backend refuses leaves the message to send again.
        HelperLogin.setDetails(app, EMAIL, "wrong", TENANT, account(sos = true, roles = listOf("Rescuer")))
        click(activity.window.decorView, R.id.sos_message_send)
        // After the refusal the send button shows again.
        waitFor { activity.findViewById<View>(R.id.sos_message_send).visibility == View.VISIBLE }
        assertTrue(backend.server.state.messages.isEmpty())
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(sos = true, roles = listOf("Rescuer")))
        click(activity.window.decorView, R.id.sos_message_send)
        waitFor { activity.isFinishing }
        val sent = backend.server.state.messages.values.single()
        // Forwarded, under the emergency, at the tapped latitude, with the one file.
        assertEquals(listOf(true, SOSEventsHelper.getEmergencyGuid(app), 47.3, 1), listOf(sent["Forwarded"], sent["EmergencyGuid"], sent["Lat"], (sent["Files"] as List<*>).size))
        // Each value appears quoted inside the description text.
        listOf("Hut", "large", "2020-02-03T09:07:00", "1990-05-06T00:00:00", "arm, back").forEach { assertTrue(it, (sent["Description"] as String).contains("\"$it\"")) }
        // The next sync sends the message again, without its file.
        await { done -> SOSEventsHelper.synchronize(app, {}, { _, _ -> }, { done() }) }
        // Still one file on the stored message.
        assertEquals(1, (backend.server.state.messages.values.single()["Files"] as List<*>).size)
    }

    /** Labels and list items come from the dictionary, in the device's language, then in the one chosen; else the key shows. */
    @Test
    @Config(qualifiers = "it")
    fun theFormIsTranslated() {
        val activity = open()
        val cards = activity.findViewById<ViewGroup>(R.id.sos_message_details_container)
        fun titles() = (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.group_title).text.toString() }
        // Both group titles come from the Italian dictionary.
        assertEquals(listOf("Evento", "Paziente"), titles())
        // The Place label is shown untranslated.
        assertEquals("Place", label(entries(activity)[1]))

        // Choosing German from the menu rebuilds every label and list item.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.sos_message_language_de))
        assertEquals(listOf("Ereignis", "Patient"), titles())
        assertEquals(listOf("Meldezeit", "Ort", "Lawinengröße", "Ereigniszeit", "Geburtsdatum", "Verletzungen"), entries(activity).map { label(it) })
        val size = entries(activity)[2].findViewById<Spinner>(R.id.view_property_combobox).adapter
        assertEquals(listOf("klein", "mittel", "groß"), (0 until size.count).map { size.getItem(it) })
        val injuries = entries(activity)[5].findViewById<Spinner>(R.id.view_property_combobox)
        assertEquals("Kopf", (injuries.adapter.getDropDownView(0, null, injuries) as CheckBox).text)
        // The view model's lookup by key and language code.
        assertEquals("Ort", activity.viewModel.getTranslatedText("PLACE", "DE"))
    }

    /**
     * Started by a long press on the SOS screen's New message, at the date and time picked. To the
     * emergency of its time, else to a new emergency in the patrol of its time, else to a new patrol.
     */
    @Test
    fun aBackDatedMessageLandsInThePatrolOrEmergencyOfItsTime() {
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        // An hour from now on a whole minute, inside the open patrol. The pickers set only hours
        // and minutes, so rounding keeps the picked time equal to this value; for 10:23:45 now it
        // is 11:23:00.
        val inPatrol = System.currentTimeMillis() / 60_000 * 60_000 + 3_600_000
        // 48 hours earlier, before the patrol began.
        val beforeAll = inPatrol - 48 * 3_600_000
        val screen = Robolectric.buildActivity(SOSActivity::class.java).setup()
        // Two messages at the patrol time and one before it. Each long press opens a date dialog,
        // then a time dialog, and the started intent is kept.
        val starts = listOf(inPatrol, inPatrol, beforeAll).map { time ->
            val picked = Calendar.getInstance().apply { timeInMillis = time }
            screen.get().findViewById<View>(R.id.sos_new_message).performLongClick()
            answer { (this as DatePickerDialog).updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH)) }
            answer { (this as TimePickerDialog).updateTime(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE)) }
            shadowOf(screen.get()).nextStartedActivity
        }
        screen.pause().stop().destroy() // ends the sync loop
        // Each intent opens its message screen, which is then saved.
        starts.forEach { save(open(it)) }
        // Drops the first row, which is the patrol start from the top of this test.
        val rows = rows().drop(1)
        // The rows the saves added, compared by type code in the order stored.
        assertEquals(listOf(4, 6, 7, 7, 1, 4, 6, 3, 7), rows.map { it.type })
        // The first four rows carry the patrol time and the last five the earlier one.
        assertEquals(List(4) { inPatrol } + List(5) { beforeAll }, rows.map { it.eventData!!.timestamp })
        // Both in-patrol messages go to the emergency of row 0, and the early message to the
        // emergency of row 5.
        assertEquals(listOf(rows[0].guid, rows[0].guid, rows[5].guid), rows.filter { it.type == 7 }.map { it.eventData!!.message!!.emergencyGuid })
    }
}
