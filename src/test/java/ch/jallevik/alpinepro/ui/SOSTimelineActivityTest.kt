package ch.jallevik.alpinepro.ui

import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.models.SOSMessageFormatGroup
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity
import ch.jallevik.alpinepro.ui.activities.SOSTimelineActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** J10: the timeline shows one card per patrol with its emergencies and messages, syncs by hand and clears. */
@RunWith(RobolectricTestRunner::class)
class SOSTimelineActivityTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, null)
        SOSDatabase.destroyInstance()
        SOSEventsHelper.initializeDB(app)
    }

    private fun fix(done: () -> Unit) = SOSEventsHelper.addLocation(app, Location("gps").apply { latitude = 47.1; longitude = 11.3 }, done)

    @Test
    fun operationsWithTheirMessagesAreShownSyncedOpenedAndCleared() {
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { fix(it) }
        await { SOSEventsHelper.startEmergencyEvent(app, it) }
        val message = SOSMessageFormat(groups = listOf(SOSMessageFormatGroup(1, "Incident", listOf(SOSMessageFormatEntry(2, "Place", "Hut", true, 1, "", 200)))),
            attachments = mutableListOf(), location = null, locked = false)
        await { SOSEventsHelper.addMessage(app, message, LatLng(47.2, 11.4), 0L, true, it) }
        await { SOSEventsHelper.endEmergencyEvent(app, it) }
        await { SOSEventsHelper.endPatrolEvent(app, it) }
        await(2) { done -> SOSEventsHelper.synchronize(app, { done() }, { _, _ -> }, { done() }) }
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { fix(it) }

        val activity = Robolectric.buildActivity(SOSTimelineActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.sos_timeline_recycler_viewer)
        fun cards(): List<View> {
            list.measure(0, 0)
            list.layout(0, 0, 1000, 3000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        fun notSynced() = cards().map { it.findViewById<View>(R.id.sos_timeline_not_synced_indicator).visibility == View.VISIBLE }
        waitFor { list.visibility == View.VISIBLE }

        // The open patrol first, with its new position not synced; the synced one holds the emergency and its message.
        val (open, ended) = cards()
        assertFalse("Patrol end" in texts(open))
        assertEquals(2, ended.findViewById<ViewGroup>(R.id.sos_timeline_patrol_emergency_list).childCount)
        assertTrue(listOf("Patrol end", "Place: Hut    ").all { it in texts(ended) })
        assertEquals(listOf(true, false), notSynced())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sos_timeline_manually_sync).visibility)

        activity.findViewById<View>(R.id.sos_timeline_manually_sync).performClick()
        waitFor { notSynced() == listOf(false, false) && list.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sos_timeline_manually_sync_container).visibility)
        assertFalse("Patrol end" in texts(cards()[0]))

        // The sent message opens read-only with its stored values.
        cards()[1].findViewById<ViewGroup>(R.id.sos_timeline_patrol_emergency_list).getChildAt(1).performClick()
        val opened = Robolectric.buildActivity(SOSMessageActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        waitFor { opened.findViewById<ViewGroup>(R.id.sos_message_details_container).childCount == 1 }
        val place = opened.findViewById<EditText>(R.id.sos_view_text_property_value)
        assertEquals("Hut" to false, place.text.toString() to place.isEnabled)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.sos_message_create, R.id.sos_message_send_container).map { opened.findViewById<View>(it).visibility })

        activity.onOptionsItemSelected(RoboMenuItem(R.id.sos_timeline_clear))
        waitFor { list.adapter!!.itemCount == 0 && list.visibility == View.VISIBLE }
    }
}
