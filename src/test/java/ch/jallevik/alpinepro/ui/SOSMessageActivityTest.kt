package ch.jallevik.alpinepro.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import com.google.android.gms.maps.model.LatLng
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
import java.text.SimpleDateFormat
import java.util.Date

/** J11: report messages, new (live or back-dated), filled in, saved and sent. */
@RunWith(RobolectricTestRunner::class)
class SOSMessageActivityTest {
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

    private fun open(intent: Intent = Intent(app, SOSMessageActivity::class.java)) =
        Robolectric.buildActivity(SOSMessageActivity::class.java, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /** The entry views of each group card, in the order of the backend's format. */
    private fun entries(activity: SOSMessageActivity) = activity.findViewById<LinearLayout>(R.id.sos_message_details_container).let { cards ->
        (0 until cards.childCount).flatMap { card -> cards.getChildAt(card).findViewById<ViewGroup>(R.id.group_container).let { group -> (0 until group.childCount).map { group.getChildAt(it) } } }
    }

    /** An entry's label: a date's or list's title, a text's hint. */
    private fun label(entry: View) = ((entry.findViewById<TextView?>(R.id.view_property_datetime_title) ?: entry.findViewById<TextView?>(R.id.view_property_combobox_title))?.text
        ?: entry.findViewById<TextInputLayout>(R.id.sos_view_text_property_layout).hint).toString()

    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick()

    private fun <T : Dialog> confirm(dialog: T, set: T.() -> Unit) {
        dialog.set()
        (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun save(activity: SOSMessageActivity) {
        click(activity.window.decorView, R.id.sos_message_create)
        waitFor { activity.findViewById<View>(R.id.sos_message_send_container).visibility == View.VISIBLE }
    }

    @Test
    fun aLiveMessageIsFilledSavedToTheEmergencyAndSent() {
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        await { SOSEventsHelper.startEmergencyEvent(app, it) }
        val activity = open()
        val (reportTime, place, size, eventTime, birth, injuries) = entries(activity)
        assertEquals(listOf("Report time", "Place", "Avalanche size", "Time of event", "Date of birth", "Injuries"), entries(activity).map { label(it) })
        click(reportTime, R.id.view_property_add_time_now)
        size.findViewById<Spinner>(R.id.view_property_combobox).setSelection(2)
        click(eventTime, R.id.view_property_date_value)
        confirm(ShadowDialog.getLatestDialog() as DatePickerDialog) { updateDate(2020, 1, 3) }
        click(eventTime, R.id.view_property_time_value)
        confirm(ShadowDialog.getLatestDialog() as TimePickerDialog) { updateTime(9, 7) }
        click(birth, R.id.view_property_date_value)
        confirm(ShadowDialog.getLatestDialog() as DatePickerDialog) { updateDate(1990, 4, 6) }
        val injuriesSpinner = injuries.findViewById<Spinner>(R.id.view_property_combobox)
        listOf(1, 3).forEach { (injuriesSpinner.adapter.getDropDownView(it, null, injuriesSpinner) as CheckBox).isChecked = true }

        drawnMap(activity.supportFragmentManager.findFragmentById(R.id.sos_message_details_map)!!).onMapClickListener.onMapClick(LatLng(47.3, 11.5))
        assertEquals("Lat: 47.300000°, Lng: 11.500000°, Alt: 0.0", activity.findViewById<EditText>(R.id.sos_message_details_map_user_location).text.toString())
        click(activity.window.decorView, R.id.sos_message_details_attachments_add)
        val picker = shadowOf(activity).nextStartedActivityForResult
        val photo = File(app.filesDir, "avalanche.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("ExtraReturnImagePathKey", photo.path))
        assertEquals(1, activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.sos_message_details_recycler_viewer).adapter!!.itemCount)

        val before = System.currentTimeMillis()
        save(activity)
        val row = sosRows().single { it.type == SOSEventType.Message.value }
        assertEquals(SOSEventsHelper.getEmergencyGuid(app), row.eventData!!.message!!.emergencyGuid)
        assertTrue(row.eventData!!.timestamp >= before)

        // Place is required and still empty.
        click(activity.window.decorView, R.id.sos_message_send)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.getString(R.string.sos_message_error_required_fields) in texts(activity.window.decorView))
        assertTrue(backend.server.state.messages.isEmpty())

        place.findViewById<EditText>(R.id.sos_view_text_property_value).setText("Hut")
        save(activity)
        click(activity.window.decorView, R.id.sos_message_send)
        waitFor { activity.isFinishing }
        val sent = backend.server.state.messages.values.single()
        assertEquals(listOf(true, SOSEventsHelper.getEmergencyGuid(app), 47.3, 1), listOf(sent["Forwarded"], sent["EmergencyGuid"], sent["Lat"], (sent["Files"] as List<*>).size))
        listOf("Hut", "large", "2020-02-03T09:07:00", "1990-05-06T00:00:00", "arm, back").forEach { assertTrue(it, (sent["Description"] as String).contains("\"$it\"")) }
    }
    /** Labels and list items are looked up in the dictionary: device language first, then the languages menu. */
    @Test
    @Config(qualifiers = "it")
    fun theFormIsTranslated() {
        val activity = open()
        val cards = activity.findViewById<ViewGroup>(R.id.sos_message_details_container)
        fun titles() = (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.group_title).text.toString() }
        // Italian where the dictionary has it, else the key itself.
        assertEquals(listOf("Evento", "Paziente"), titles())
        assertEquals("Place", label(entries(activity)[1]))

        activity.onOptionsItemSelected(RoboMenuItem(R.id.sos_message_language_de))
        assertEquals(listOf("Ereignis", "Patient"), titles())
        assertEquals(listOf("Meldezeit", "Ort", "Lawinengröße", "Ereigniszeit", "Geburtsdatum", "Verletzungen"), entries(activity).map { label(it) })
        val size = entries(activity)[2].findViewById<Spinner>(R.id.view_property_combobox).adapter
        assertEquals(listOf("klein", "mittel", "groß"), (0 until size.count).map { size.getItem(it) })
        val injuries = entries(activity)[5].findViewById<Spinner>(R.id.view_property_combobox)
        assertEquals("Kopf", (injuries.adapter.getDropDownView(0, null, injuries) as CheckBox).text)
        assertEquals("Ort", activity.viewModel.getTranslatedText("PLACE", "DE"))
    }

    /** A back-dated message goes to the emergency of its time, else to a new emergency in the patrol of its time, else to a new patrol. */
    @Test
    fun aBackDatedMessageLandsInThePatrolOrEmergencyOfItsTime() {
        await { SOSEventsHelper.startPatrolEvent(app, it) }
        val inPatrol = System.currentTimeMillis() / 1000 * 1000 + 3_600_000
        val beforeAll = inPatrol - 48 * 3_600_000
        listOf(inPatrol, inPatrol, beforeAll).forEach { time ->
            val activity = open(Intent(app, SOSMessageActivity::class.java)
                .putExtra(SOSMessageActivity.extraMessageCreationTime, SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date(time))))
            save(activity)
        }
        val rows = sosRows().drop(1)
        assertEquals(listOf(4, 6, 7, 7, 1, 4, 6, 3, 7), rows.map { it.type })
        assertEquals(listOf(inPatrol, inPatrol, inPatrol, inPatrol) + List(5) { beforeAll }, rows.map { it.eventData!!.timestamp })
        assertEquals(listOf(rows[0].guid, rows[0].guid, rows[5].guid), rows.filter { it.type == 7 }.map { it.eventData!!.message!!.emergencyGuid })
    }
}

private operator fun <T> List<T>.component6() = this[5]
