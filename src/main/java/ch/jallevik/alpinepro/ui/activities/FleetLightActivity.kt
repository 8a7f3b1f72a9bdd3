/*
 * Drives a vehicle-tracking screen. It loads the vehicle list with the stored login, lets the user
 * pick a vehicle, starts and stops tracking events for it, and periodically synchronizes recorded
 * events. Location fixes from the base class are written into the view model's LiveData, and
 * observers redraw the location text, the GPS indicator and the vehicle label from it. The chosen
 * vehicle id and the tracking state are kept by FleetLightEventsHelper, so its database must be
 * initialized before either is read or written. One sync timer is started on resume and after each
 * start or stop, and it is cancelled in onDestroy.
 */
package ch.jallevik.alpinepro.ui.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.base.GeofenceFragmentActivity
import ch.jallevik.alpinepro.ui.adapters.FleetLightVehiclesRecyclerViewer
import ch.jallevik.alpinepro.ui.fragments.FleetLightMapFragment
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.FleetLightEventsHelper
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/**
 * Geofence base activity that feeds location fixes into onGeolocationReceived and routes
 * permission results to onRequestPermissionsResult.
 */
class FleetLightActivity: GeofenceFragmentActivity() {
    /**
     * Assigned first in onCreate; every observer, listener and location callback reads it, so none
     * of them may run before onCreate.
     */
    private lateinit var viewModel: FleetLightViewModel
    /**
     * Holds the only sync loop this activity keeps a handle to; loopSyncData cancels it before
     * replacing it, so repeated calls leave only the newest timer scheduling work.
     */
    private var syncTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        /* Setup the screen */
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below; otherwise those lookups find
        // nothing.
        setContentView(R.layout.activity_fleet_light)
        initializeDrawerMenu(getString(R.string.bottom_bar_item_text_fleet_light))

        /* Setup view model */
        viewModel = ViewModelProviders.of(this).get(FleetLightViewModel::class.java)

        val loginDetails = HelperLogin.getDetails(this)
        // The list is requested with the stored email, password and tenant before the adapter that
        // displays it is built.
        viewModel.getVehiclesList(loginDetails.email, loginDetails.password, loginDetails.tenant)

        /* Recycler viewer */
        val recyclerLayoutManager = LinearLayoutManager(this)
        // The adapter is built over the view model itself rather than over a copied list.
        val vehiclesRecyclerAdapter = FleetLightVehiclesRecyclerViewer(viewModel)

        findViewById<RecyclerView>(R.id.fleet_light_vehicles_recycler_viewer).apply {
            // Tells the RecyclerView that its own size does not change with adapter content, so
            // item changes do not force a full relayout.
            setHasFixedSize(true)
            layoutManager = recyclerLayoutManager
            adapter = vehiclesRecyclerAdapter
        }

        /* Setup helper and db */
        FleetLightEventsHelper.initializeDB(this)

        /* Setup observers and listeners */
        setObservers()
        // Observers are registered before selectedVehicleId is set; LiveData delivers the set
        // value to them once the activity reaches the started state.
        setListeners()

        /* Setup current vehicle */
        viewModel.selectedVehicleId.value = FleetLightEventsHelper.getVehicleId(this)

        /* Update visual status */
        updateTrackingStateDisplay()
        // Both are also called directly so the screen is right at once. Called with no argument,
        // updateTrackingStateDisplay reads the stored state, so an event still ongoing from an
        // earlier session shows the stop button.
        updateVehicleDisplay()
    }

    override fun onResume() {
        // Runs on every resume; because loopSyncData cancels the previous timer, resuming several
        // times does not stack sync loops.
        super.onResume()

        /* Add events syncing */
        loopSyncData()
    }

    override fun onDestroy() {
        /* Stop events syncing */
        syncTimer?.cancel()

        // The timer is cancelled before super.onDestroy so no further sync is scheduled against a
        // destroyed activity.
        super.onDestroy()
    }

    /**
     * prepareRoute runs for every fix, including fixes whose position is ignored below.
     */
    override fun onGeolocationReceived(latitude: Double, longitude: Double, altitude: Double, accuracy: Float) {
        /* Prepare map to augment route */
        val map = supportFragmentManager.findFragmentById(R.id.fleet_light_map) as FleetLightMapFragment
        map.prepareRoute()

        /* Position received */
        if (latitude != 0.0 && longitude != 0.0) {
            // A fix with latitude or longitude exactly 0.0 is treated as having no position.
            // Altitude is stored before the LiveData location changes, so observers of
            // userLocation read the matching altitude. Accuracy is updated in every case.
            viewModel.userLocationAltitude = altitude
            viewModel.userLocation.value = LatLng(latitude, longitude)
        }

        /* Set the accuracy */
        viewModel.userLocationAccuracy.value = accuracy
    }

    /* Observers */
    private fun setObservers() {
        /* Location text */
        viewModel.userLocationText.observe(this, object: Observer<String> {
            // Reads the LiveData value again instead of using the argument; both hold the same
            // string when the observer fires.
            override fun onChanged(t: String?) {
                /* Update location on screen */
                findViewById<TextView>(R.id.fleet_light_details_current_location).text =  viewModel.userLocationText.value
            }
        })

        /* GPS status to color the indicator */
        viewModel.gpsStatus.observe(this, object: Observer<FleetLightViewModel.GpsStatus> {
            override fun onChanged(gpsStatus: FleetLightViewModel.GpsStatus?) {
                // Maps each status to a label and an indicator colour; the text colour is
                // colorPrimary in every branch. STOPPED and LOST use the accent colour, GOOD uses
                // the good-signal colour, and the other three use the poor-signal colour. A null
                // status falls to else and leaves the views unchanged.
                when(viewModel.gpsStatus.value) {
                    FleetLightViewModel.GpsStatus.STOPPED-> {
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).text = resources.getString(R.string.sos_gps_status_stopped)
                        findViewById<CardView>(R.id.fleet_light_gps_indicator).setBackgroundColor(resources.getColor(R.color.colorAccent))
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
                    }

                    FleetLightViewModel.GpsStatus.CHECKING -> {
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).text = resources.getString(R.string.sos_gps_status_checking)
                        findViewById<CardView>(R.id.fleet_light_gps_indicator).setBackgroundColor(resources.getColor(R.color.sosSignalPoor))
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
                    }

                    FleetLightViewModel.GpsStatus.GETTING_LOCATION -> {
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).text = resources.getString(R.string.sos_gps_status_getting_location)
                        findViewById<CardView>(R.id.fleet_light_gps_indicator).setBackgroundColor(resources.getColor(R.color.sosSignalPoor))
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
                    }

                    FleetLightViewModel.GpsStatus.LOST-> {
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).text = resources.getString(R.string.sos_gps_status_lost)
                        findViewById<CardView>(R.id.fleet_light_gps_indicator).setBackgroundColor(resources.getColor(R.color.colorAccent))
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
                    }

                    FleetLightViewModel.GpsStatus.POOR-> {
                        // Appends the current accuracy in metres. For example, an accuracy of 12.5
                        // gives the poor label followed by " (12.5 m)".
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).text = resources.getString(R.string.sos_gps_status_poor) + " (" + viewModel.userLocationAccuracy.value + " m)"
                        findViewById<CardView>(R.id.fleet_light_gps_indicator).setBackgroundColor(resources.getColor(R.color.sosSignalPoor))
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
                    }

                    FleetLightViewModel.GpsStatus.GOOD-> {
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).text = resources.getString(R.string.sos_gps_status_good)
                        findViewById<CardView>(R.id.fleet_light_gps_indicator).setBackgroundColor(resources.getColor(R.color.sosSignalGood))
                        findViewById<TextView>(R.id.fleet_light_gps_status_text).setTextColor(resources.getColor(R.color.colorPrimary))
                    }

                    else -> { /* Ignored*/ }
                }
            }
        })

        /* Let the user choose the vehicle */
        viewModel.updatingSelectedVehicle.observe(this, object: Observer<Boolean> {
            override fun onChanged(updatingSelectedVehicle: Boolean?) {
                // True refreshes every row and swaps the label for the list. False and null both
                // show the label again.
                if (updatingSelectedVehicle == true) {
                    /* Show vehicles list */
                    findViewById<RecyclerView>(R.id.fleet_light_vehicles_recycler_viewer).adapter?.notifyDataSetChanged()
                    findViewById<TextView>(R.id.fleet_light_current_vehicle).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.fleet_light_vehicles_recycler_viewer).visibility = View.VISIBLE
                } else {
                    /* Show current selection */
                    findViewById<TextView>(R.id.fleet_light_current_vehicle).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.fleet_light_vehicles_recycler_viewer).visibility = View.GONE
                }
            }
        })

        /* Vehicle selected */
        viewModel.selectedVehicleId.observe(this, object: Observer<Long> {
            override fun onChanged(t: Long?) {
                // Each change of the selected id goes through updateVehicleDisplay, which also
                // persists it.
                updateVehicleDisplay()
            }
        })

        /* Vehicle current value */
        viewModel.selectedVehicleLabel.observe(this, object: Observer<String> {
            override fun onChanged(t: String?) {
                /* Show current selection */
                findViewById<TextView>(R.id.fleet_light_current_vehicle).text = viewModel.selectedVehicleLabel.value
            }
        })
    }

    /* Presses */
    private fun setListeners() {
        /* Start */
        findViewById<MaterialButton>(R.id.fleet_light_start).setOnClickListener {
            // With no vehicle selected, id 0 is passed. The callback restarts the sync loop. The
            // display is switched to ongoing immediately instead of reading the stored state back.
            FleetLightEventsHelper.startEvent(this, viewModel.selectedVehicleId.value ?: 0) { loopSyncData() }
            updateTrackingStateDisplay(FleetLightEventsHelper.TrackingStateOngoing)
        }

        /* Stop */
        findViewById<MaterialButton>(R.id.fleet_light_stop).setOnClickListener {
            FleetLightEventsHelper.endEvent(this, viewModel.selectedVehicleId.value ?: 0) { loopSyncData() }
            updateTrackingStateDisplay(FleetLightEventsHelper.TrackingStateNone)
            // Stopping also records an analytics event under this name; starting records none.
            FirebaseHelper.trackEvent("sos_stop_patrol")
        }

        /* Show vehicle list */
        findViewById<TextView>(R.id.fleet_light_current_vehicle).setOnClickListener {
            // The vehicle can only be changed while no tracking event is ongoing; otherwise a
            // snackbar explains why the list does not open.
            if (FleetLightEventsHelper.getTrackingState(this) == FleetLightEventsHelper.TrackingStateNone) {
                viewModel.updatingSelectedVehicle.value = true
            } else {
                Snackbar.make(findViewById<ConstraintLayout>(R.id.fleet_light_activity_container), resources.getText(R.string.fleet_light_driver_cannot_be_selected),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    /* Modify visual elements */
    fun updateTrackingStateDisplay(trackingState: Int = -1) {
        // -1 means "read the stored state". For example, updateTrackingStateDisplay() reads
        // FleetLightEventsHelper, while updateTrackingStateDisplay(TrackingStateOngoing) uses the
        // value given. Any value other than the two known states leaves the views as they are.
        val currentTrackingState = if (trackingState != -1) { trackingState } else { FleetLightEventsHelper.getTrackingState(this) }
        when(currentTrackingState) {
            FleetLightEventsHelper.TrackingStateNone -> {
                /* Hide stop / show start */
                findViewById<MaterialButton>(R.id.fleet_light_start).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.fleet_light_stop).visibility = View.GONE

                /* Normal color */
                findViewById<CardView>(R.id.fleet_light_details_control_layout).setBackgroundColor(resources.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.fleet_light_details_current_location).setTextColor(resources.getColor(R.color.colorTextReferenceHighlighted))
                findViewById<TextView>(R.id.fleet_light_details_current_location_title).setTextColor(resources.getColor(R.color.colorTextReference))
            }

            // While tracking, the control card switches to the selected colour and the location
            // texts are recoloured to stay readable on it.
            FleetLightEventsHelper.TrackingStateOngoing -> {
                /* Show stop / hide start */
                findViewById<MaterialButton>(R.id.fleet_light_start).visibility = View.GONE
                findViewById<MaterialButton>(R.id.fleet_light_stop).visibility = View.VISIBLE

                /* Selected color */
                findViewById<CardView>(R.id.fleet_light_details_control_layout).setBackgroundColor(resources.getColor(R.color.colorSelected))
                findViewById<TextView>(R.id.fleet_light_details_current_location).setTextColor(resources.getColor(R.color.colorPrimary))
                findViewById<TextView>(R.id.fleet_light_details_current_location_title).setTextColor(resources.getColor(R.color.colorPrimaryTransparent))
            }

            else -> { /* Ignored */ }
        }
    }

    private fun updateVehicleDisplay() {
        // Only an id above 0 counts as a selection; a null id becomes 0 and hides the controls.
        // Both branches persist the id, so clearing the selection stores 0 too. In the selected
        // case the label text comes from the selectedVehicleLabel observer instead.
        if ((viewModel.selectedVehicleId.value ?: 0) > 0) {
            /* Show the selected item with a place to change it */
            FleetLightEventsHelper.setVehicleId(this@FleetLightActivity, viewModel.selectedVehicleId.value ?: 0)
            findViewById<CardView>(R.id.fleet_light_details_control_layout).visibility = View.VISIBLE
        } else {
            /* No more driver selected */
            FleetLightEventsHelper.setVehicleId(this@FleetLightActivity, viewModel.selectedVehicleId.value ?: 0)

            /* Hide the controls */
            findViewById<CardView>(R.id.fleet_light_details_control_layout).visibility = View.GONE
            // Replaces any previous vehicle label with the no-driver text.
            findViewById<TextView>(R.id.fleet_light_current_vehicle).text = resources.getString(R.string.fleet_light_no_driver)
        }
    }

    /**
     * Called on resume and from the start and stop callbacks. Each call replaces the previous
     * timer and begins a new loop that syncs at once.
     */
    fun loopSyncData() {
        /* Already working */
        syncTimer?.cancel()

        /* Setup */
        val syncTimerLoopMs = SOSEventsHelper.getSyncInterval(this) * 1000L // this is in seconds
        // The interval is stored in seconds. For example, 30 gives a 30000 ms period. An
        // initialDelay of 0 runs the first sync immediately. Timer requires a positive period, so
        // an interval of 0 or less makes this call throw.
        syncTimer = fixedRateTimer(name = "fleet_light_sync",
            initialDelay = 0, period = syncTimerLoopMs) {
            // Runs on the timer's own background thread, not the main thread; the completion
            // callback is left empty.
            FleetLightEventsHelper.synchronize(this@FleetLightActivity) {}
        }
    }

    /* Permissions */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // PermissionsManager reports the outcome with an indefinite snackbar anchored on the
        // control card. The visibility check below runs for every request code.
        PermissionsManager.onRequestPermissionsResult(this, findViewById<CardView>(R.id.fleet_light_details_control_layout), true, Snackbar.LENGTH_INDEFINITE, requestCode, permissions, grantResults)
        // Only the first result decides whether the controls are hidden; a cancelled request
        // delivers no result and counts as refused.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            /* No permission given */
            findViewById<CardView>(R.id.fleet_light_details_control_layout).visibility = View.GONE
        }
    }
}
