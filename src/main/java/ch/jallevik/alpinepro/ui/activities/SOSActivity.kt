package ch.jallevik.alpinepro.ui.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.base.GeofenceFragmentActivity
import ch.jallevik.alpinepro.ui.fragments.SOSMapFragment
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.SOSViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * Patrol and emergency tracking with the live route, the GPS status and the periodic sync.
 */
class SOSActivity : GeofenceFragmentActivity() {
    private lateinit var viewModel: SOSViewModel
    private var syncTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        /* Setup the screen */
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sos)
        initializeDrawerMenu(getString(R.string.bottom_bar_item_text_sos))

        /* Setup helper and db, shared with the location service */
        SOSEventsHelper.initializeDB(this)

        /* Setup view model, shared with the map fragment */
        viewModel = ViewModelProviders.of(this).get(SOSViewModel::class.java)

        setObservers()
        setListeners()
        updateTrackingStateDisplay()
    }

    override fun onResume() {
        super.onResume()

        /* Add events syncing */
        loopSyncData()
    }

    override fun onPause() {
        syncTimer?.cancel()
        super.onPause()
    }

    /**
     * The route is prepared before the new position is published, as on the fleet screen.
     */
    override fun onGeolocationReceived(latitude: Double, longitude: Double, altitude: Double, accuracy: Float) {
        mapFragment().prepareRoute()

        /* Position received */
        if (latitude != 0.0 && longitude != 0.0) {
            viewModel.userLocationAltitude = altitude
            viewModel.userLocation.value = LatLng(latitude, longitude)
        }

        /* Set the accuracy */
        viewModel.userLocationAccuracy.value = accuracy
    }

    private fun mapFragment() = supportFragmentManager.findFragmentById(R.id.sos_map) as SOSMapFragment

    /* Observers */
    private fun setObservers() {
        viewModel.userLocationText.observe(this, Observer {
            findViewById<TextView>(R.id.sos_current_location).text = it
        })

        /* GPS status to color the indicator; a null or unknown status leaves it as it is */
        viewModel.gpsStatus.observe(this, Observer { gpsStatus ->
            val (text, color) = when (gpsStatus) {
                SOSViewModel.GpsStatus.STOPPED -> R.string.sos_gps_status_stopped to R.color.colorAccent
                SOSViewModel.GpsStatus.CHECKING -> R.string.sos_gps_status_checking to R.color.sosSignalPoor
                SOSViewModel.GpsStatus.GETTING_LOCATION -> R.string.sos_gps_status_getting_location to R.color.sosSignalPoor
                SOSViewModel.GpsStatus.LOST -> R.string.sos_gps_status_lost to R.color.colorAccent
                SOSViewModel.GpsStatus.POOR -> R.string.sos_gps_status_poor to R.color.sosSignalPoor
                SOSViewModel.GpsStatus.GOOD -> R.string.sos_gps_status_good to R.color.sosSignalGood
                else -> return@Observer
            }
            // The poor status appends the accuracy in metres, for example "(12.5 m)".
            findViewById<TextView>(R.id.sos_gps_status_text).text = getString(text) +
                    if (gpsStatus == SOSViewModel.GpsStatus.POOR) " (" + viewModel.userLocationAccuracy.value + " m)" else ""
            findViewById<CardView>(R.id.sos_gps_indicator).setCardBackgroundColor(resources.getColor(color))
            findViewById<TextView>(R.id.sos_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
        })
    }

    /* Presses; the helper calls back on a background thread */
    private fun setListeners() {
        findViewById<MaterialButton>(R.id.sos_start_patrol).setOnClickListener {
            SOSEventsHelper.startPatrolEvent(this) { runOnUiThread { onTrackingChanged() } }
        }
        findViewById<MaterialButton>(R.id.sos_end_patrol).setOnClickListener {
            SOSEventsHelper.endPatrolEvent(this) { runOnUiThread { onTrackingChanged() } }
            FirebaseHelper.trackEvent("sos_stop_patrol")
        }
        findViewById<MaterialButton>(R.id.sos_start_emergency).setOnClickListener {
            SOSEventsHelper.startEmergencyEvent(this) { runOnUiThread { onTrackingChanged() } }
        }
        findViewById<MaterialButton>(R.id.sos_end_emergency).setOnClickListener {
            SOSEventsHelper.endEmergencyEvent(this) { runOnUiThread { onTrackingChanged() } }
        }
        findViewById<MaterialButton>(R.id.sos_timeline).setOnClickListener {
            startActivity(Intent(this, SOSTimelineActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.sos_new_message).setOnClickListener {
            startActivity(Intent(this, SOSMessageActivity::class.java))
        }
        // A long press reports something that happened earlier: the date and time picked become
        // the message's creation time.
        findViewById<MaterialButton>(R.id.sos_new_message).setOnLongClickListener {
            val calendar = Calendar.getInstance()
            DatePickerDialog(this, { _, year, month, dayOfMonth ->
                TimePickerDialog(this, { _, hour, minute ->
                    calendar.set(year, month, dayOfMonth, hour, minute, 0)
                    startActivity(Intent(this, SOSMessageActivity::class.java).putExtra(
                        SOSMessageActivity.extraMessageCreationTime,
                        SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(calendar.time)))
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            true
        }
    }

    private fun onTrackingChanged() {
        updateTrackingStateDisplay()
        mapFragment().prepareRoute()
        loopSyncData()
    }

    /**
     * Idle offers the patrol start; a patrol offers its end and the emergency start; an emergency
     * offers its end only, so that a patrol never ends with an open emergency.
     */
    private fun updateTrackingStateDisplay() {
        val trackingState = SOSEventsHelper.getTrackingState(this)
        fun show(id: Int, shown: Boolean) {
            findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
        }
        show(R.id.sos_start_patrol, trackingState == SOSEventsHelper.TrackingStateNone)
        show(R.id.sos_end_patrol, trackingState == SOSEventsHelper.TrackingStatePatrolling)
        show(R.id.sos_start_emergency, trackingState == SOSEventsHelper.TrackingStatePatrolling)
        show(R.id.sos_end_emergency, trackingState == SOSEventsHelper.TrackingStateEmergency)
        /* Tracking shows on the selected color */
        val tracking = trackingState != SOSEventsHelper.TrackingStateNone
        findViewById<CardView>(R.id.sos_controls).setCardBackgroundColor(resources.getColor(if (tracking) R.color.colorSelected else R.color.colorPrimary))
        findViewById<TextView>(R.id.sos_current_location).setTextColor(resources.getColor(if (tracking) R.color.colorPrimary else R.color.colorTextReferenceHighlighted))
    }

    /**
     * Cancels any running timer first, so only one sync loop runs.
     */
    private fun loopSyncData() {
        syncTimer?.cancel()

        val syncTimerLoopMs = SOSEventsHelper.getSyncInterval(this) * 1000L // this is in seconds
        syncTimer = fixedRateTimer(name = "sos_sync", initialDelay = 0, period = syncTimerLoopMs) {
            SOSEventsHelper.synchronize(this@SOSActivity, {}, { _, _ -> }, {})
        }
    }

    /* Permissions, asked for by the map fragment */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsManager.onRequestPermissionsResult(this, findViewById<CardView>(R.id.sos_controls), true, Snackbar.LENGTH_INDEFINITE, requestCode, permissions, grantResults)
    }
}
