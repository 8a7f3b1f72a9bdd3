/*
 * Shows a hybrid Google map that zooms once to the user's first location, turns location-provider
 * status events into a GPS quality state on a shared view model, and draws a recorded activity
 * track from stored events. onCreateView gets the activity-scoped FleetLightViewModel and attaches
 * observers, and getMapAsync later delivers the map to onMapReady. Only after fine location
 * permission is granted does onMapReady enable the my-location layer, start route drawing and
 * register the status listener. drawRoute gets its events from a coroutine but posts every map
 * change to the UI thread, and keeps the created polylines and markers so a redraw can remove
 * them. The listener's remover is kept until onDestroyView calls it.
 */
package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.location.GnssStatus
import android.location.GpsStatus
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.FleetLightEvent
import ch.jallevik.alpinepro.models.FleetLightEventType
import ch.jallevik.alpinepro.models.FleetLightLocation
import ch.jallevik.alpinepro.models.database.FleetLightDBEvent
import ch.jallevik.alpinepro.utils.FleetLightEventsHelper
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.format
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * API 31 refuses GpsStatus listeners; GnssStatus (API 24) hands on the same events. Returns what
 * removes the listener again.
 */
internal fun LocationManager.addGpsStatusListenerOrCallback(listener: GpsStatus.Listener): () -> Unit {
    // Below API 24 (N) GnssStatus.Callback does not exist, so the legacy listener is registered
    // directly and the returned lambda removes that same instance.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        addGpsStatusListener(listener)
        return { removeGpsStatusListener(listener) }
    }
    // Each GnssStatus callback is mapped to the matching GpsStatus event constant, so the caller's
    // when-branches work unchanged on either path; the time to first fix and the satellite details
    // are dropped.
    val callback = object : GnssStatus.Callback() {
        override fun onStarted() = listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED)
        override fun onStopped() = listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED)
        override fun onFirstFix(ttffMillis: Int) = listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX)
        override fun onSatelliteStatusChanged(status: GnssStatus) = listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS)
    }
    // The returned closure captures this callback object, so it unregisters exactly the instance
    // registered here.
    registerGnssStatusCallback(callback)
    return { unregisterGnssStatusCallback(callback) }
}

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreateView hands the map to
 * onMapReady.
 */
class FleetLightMapFragment : Fragment(), OnMapReadyCallback {
    private lateinit var viewModel: FleetLightViewModel

    private lateinit var map: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set once the camera has animated to the first location after the map is ready, and never
     * reset here, so later locations leave the camera alone.
     */
    private var isMapZoomedToUserLocation = false
    /** Removes the GPS status listener that onMapReady registered; it goes with the view. */
    private var removeGpsStatusListener: (() -> Unit)? = null
    /**
     * Elapsed-realtime millis of the last non-null userLocation; at its initial 0 the 15 s check
     * in the satellite branch fails until a location arrives.
     */
    var lastLocationTimestamp: Long = 0
    /**
     * Elapsed-realtime millis of the last userLocationAccuracy emission, which the code treats as
     * an inaccurate fix.
     */
    var lastInnacurateLocationTimestamp: Long = 0

    /** Polylines for the visualized routes on map */
    private var polylinesTrack: MutableList<Polyline> = ArrayList()
    /** Markers for the visualized routes on map */
    private var markers: MutableList<Marker> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.map_layout, container, false)

        // The cast needs map_layout to hold a SupportMapFragment with id task_details_map; a null
        // or different fragment throws here.
        val mapFragment = childFragmentManager
            .findFragmentById(R.id.task_details_map) as SupportMapFragment
        // The !! throws if the fragment has no activity at this point.
        fusedLocationClient = activity?.let { LocationServices.getFusedLocationProviderClient(it) }!!
        mapFragment.getMapAsync(this)

        // Scoping the view model to the activity shares userLocation, gpsStatus and the text
        // LiveData with everything else using the same activity.
        activity?.let { activity ->
            viewModel = ViewModelProviders.of(activity).get(FleetLightViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // Set before the observers are attached and stays until the first non-null location
        // replaces it.
        viewModel.userLocationText.value = getString(R.string.general_acquiring_gps_location)

        // Set the observers after initialization
        setObservers()
        return view
    }

    private fun setObservers() {
        // Observing with viewLifecycleOwner detaches both observers when the view is destroyed, in
        // step with the listener removal in onDestroyView.
        viewModel.userLocation.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                lastLocationTimestamp = SystemClock.elapsedRealtime()

                // Altitude comes from a separate view-model field, not from the emitted location,
                // and is formatted with one decimal.
                viewModel.userLocationText.value =
                    "Lat: ${it.latitude}°, Lng: ${it.longitude}°, Alt: ${viewModel.userLocationAltitude.format(1)} m"

                // Zoom to location only on first location
                if (!isMapZoomedToUserLocation && ::map.isInitialized) {
                    val userLocation = LatLng(it.latitude, it.longitude)
                    // A location that arrives before onMapReady has assigned map is not zoomed to;
                    // the first one after it is.
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 18f))
                    isMapZoomedToUserLocation = true
                }
            }
        })

        // Any emission, whatever its value, marks the GPS as POOR and restarts the 15 s window
        // that holds off LOST.
        viewModel.userLocationAccuracy.observe(viewLifecycleOwner, Observer {
            lastInnacurateLocationTimestamp = SystemClock.elapsedRealtime()

            viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.POOR
        })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // Hybrid shows satellite imagery with road and place labels.
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

        activity?.let {
            // The my-location layer, route drawing and the status listener all need the
            // permission, so they run only in onPermissionGranted; on refusal the map shows none
            // of them.
            PermissionsManager.requestPermission(
                it,
                Manifest.permission.ACCESS_FINE_LOCATION,
                resources.getString(R.string.sos_permission_allow_user_location),
                onPermissionGranted = {
                    map.isMyLocationEnabled = true
                    prepareRoute()
                    fusedLocationClient.lastLocation.addOnSuccessListener { }
                    val mLocationManager =
                        activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                    if (mLocationManager != null)
                        removeGpsStatusListener = mLocationManager.addGpsStatusListenerOrCallback(object : GpsStatus.Listener {
                            override fun onGpsStatusChanged(status: Int) {
                                Log.d("GPS", status.toString())
                                when (status) {
                                    GpsStatus.GPS_EVENT_STARTED -> {
                                        viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.CHECKING
                                    }
                                    GpsStatus.GPS_EVENT_STOPPED -> {
                                        viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.STOPPED
                                    }
                                    GpsStatus.GPS_EVENT_FIRST_FIX -> {
                                        viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.GETTING_LOCATION
                                    }

                                    GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {
                                        // Example: a location 10 s ago gives GOOD; a location 20 s
                                        // ago with an accuracy event 5 s ago matches neither
                                        // branch, so the POOR set by the accuracy observer stays;
                                        // both older than 15 s gives LOST.
                                        if (SystemClock.elapsedRealtime() - lastLocationTimestamp < 15000) {
                                            // If it had a location in the last 15 seconds
                                            viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.GOOD
                                        } else if (SystemClock.elapsedRealtime() - lastInnacurateLocationTimestamp > 15000) {
                                            // If it had no innacurate location in the last 15 seconds either
                                            viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.LOST
                                        }
                                    }
                                    else -> {
                                        // On API 24 and later the wrapper forwards only the four
                                        // constants above, so this branch can be reached only
                                        // through the legacy listener.
                                        viewModel.gpsStatus.value = FleetLightViewModel.GpsStatus.UNKNOWN
                                    }
                                }
                            }
                        })
                },
                onPermissionRefused = {}
            )
        }
        // Because getInfoWindow returns null, the map keeps its default window frame and uses
        // getInfoContents for the body: a bold centred title above a smaller snippet.
        map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View {
                val info = LinearLayout(context)
                info.orientation = LinearLayout.VERTICAL
                val title = TextView(context)
                title.setTextColor(resources.getColor(R.color.colorTextDetails))
                title.gravity = Gravity.CENTER
                title.textSize = 12f
                title.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
                title.text = marker.title
                val snippet = TextView(context)
                snippet.setTextColor(resources.getColor(R.color.colorTextReference))
                snippet.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                snippet.textSize = 10f
                snippet.text = marker.snippet
                info.addView(title)
                info.addView(snippet)
                return info
            }

            override fun getInfoWindow(marker: Marker): View? {
                return null
            }
        })
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView; clearing the field keeps a repeated call from
        // unregistering a second time.
        removeGpsStatusListener?.invoke()
        removeGpsStatusListener = null
        super.onDestroyView()
    }

    /**
     * Prepare the route to be drawn
     */
    fun prepareRoute() {
        // Loads all events away from the main thread; drawRoute then switches to the UI thread,
        // since GoogleMap objects must be used on the main thread.
        GlobalScope.launch {
            val events = FleetLightEventsHelper.getAllEvents()
            drawRoute(events)
        }
    }

    /**
     * Draws the route based on the stored events
     *
     * It is generating two different types of markers:
     * 1. Marks for the points where each activity starts
     * 2. Marks for the points where each activity ends
     *
     * It uses the locations of the events to get the GPS location path and draw it
     *
     */
    private fun drawRoute(events: List<FleetLightDBEvent>?) {
        // A null or empty list returns before anything is removed, so tracks already drawn stay on
        // the map.
        if (events == null || events.isEmpty())
            return

        // With no activity attached nothing is posted, so nothing is cleared or drawn.
        activity?.runOnUiThread {
            // Remove all polylines and markers
            for (polyline in polylinesTrack)
                polyline.remove()
            for (marker in markers)
                marker.remove()

            // Reset the values
            var polyline: PolylineOptions? = null
            var previousEvent: TimelineEvent? = null

            var eventList: MutableList<TimelineEvent> = ArrayList()


            // Each Start empties the list, so only the events from the last Start onward are
            // drawn. Example: Start, Ongoing, Stop, Start, Ongoing leaves [Start, Ongoing]. Events
            // without eventData are skipped, and fromInt!! throws for an unknown type.
            for(event in events) {
                // A Start event resets the list in order to draw only a continuous line between Start/Stop
                if(event.type == FleetLightEventType.Start.value) {
                    eventList = ArrayList()
                }

                val eventData = event.eventData
                if(eventData != null) {
                    eventList.add(TimelineEvent(eventData, FleetLightEventType.fromInt(event.type)!!, event.guid))
                }
            }


            // Iterate through the list of all events (start stop and normal events)
            // in order to draw routes based on locations and draw available markers
            for (event in eventList) {
                // previousEvent always holds the prior kept event of any type; the else branch
                // sets it before continue.
                when (event.type) {
                    // A Start only opens the polyline; its marker waits for the location that
                    // follows.
                    FleetLightEventType.Start -> {
                        // Start polyline for this Start/Stop sequence
                        // the Start marker is added on the first location after it
                        polyline = PolylineOptions()
                        polyline.width(10f)
                        polyline.color(Color.BLUE)
                    }
                    FleetLightEventType.Ongoing -> {
                        // During running updates add points to the polyline
                        val location: FleetLightLocation? = event.event.location

                        if (location != null) {
                            // Start marker
                            if (previousEvent?.type == FleetLightEventType.Start ) {
                                addMarker(
                                    "Start",
                                    location.latitude,
                                    location.longitude,
                                    location.timestamp,
                                    R.drawable.ic_sos_start_patrolling

                                )
                            }

                            // add location to the polyline-path (if exists)
                            if (polyline != null) {
                                // With no open polyline, for example after a Stop, the point is
                                // not added, but the marker check above still runs.
                                polyline.add(
                                    LatLng(
                                        location.latitude,
                                        location.longitude
                                    )
                                )
                            }
                        }
                    }
                    FleetLightEventType.Stop -> {
                        if (polyline != null) {
                            // The Polyline returned by addPolyline is kept so the next redraw can
                            // remove it.
                            polylinesTrack.add(map.addPolyline(polyline))
                        }

                        // The End marker uses the location of the event just before the Stop. If
                        // that event is a Start or has no location, no End marker is drawn.
                        val location: FleetLightLocation? = previousEvent?.event?.location

                        // End marker at the last location
                        if (location != null) {
                            addMarker(
                                "End", location.latitude, location.longitude,
                                location.timestamp,
                                R.drawable.ic_sos_start_patrolling
                            )
                        }

                        // Clearing the polyline keeps later Ongoing points out until the next
                        // Start, and stops the trailing check below from adding the same track
                        // twice.
                        polyline = null
                    }
                    else -> {
                        // Just ignore it
                        previousEvent = event
                        continue
                    }
                }
                previousEvent = event
            }

            // A session with a Start but no Stop yet is still drawn up to its latest point.
            if (polyline != null) {
                polylinesTrack.add(map.addPolyline(polyline))
            }
        }
    }

    /**
     * Adds a marker
     */
    private fun addMarker(
        title: String,
        lat: Double,
        lng: Double,
        date: Long,
        iconId: Int
    ) {
        // The pattern has no explicit locale, so the default locale and time zone apply; date is
        // read as epoch milliseconds.
        val dateText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(date))

        // Markers are kept so the next redraw can remove them; the 0.5/0.5 anchor centres the icon
        // on the point.
        markers.add(
            map.addMarker(
                MarkerOptions()
                    .position(LatLng(lat, lng))
                    .title(title)
                    .snippet("Latitude: ${lat}°, Longitude: ${lng}°\nDate: ${dateText}")
                    .icon(BitmapDescriptorFactory.fromResource(iconId))
                    .anchor(0.5f, 0.5f)
            )
        )
    }

    /**
     * Simple class used for defining the timeline of the events
     */
    private class TimelineEvent(val event: FleetLightEvent, val type: FleetLightEventType, val guid: String)
}
