/*
 * Shows SOS activity on a hybrid map, keeps a GPS status in the activity's shared SOSViewModel and
 * draws the patrol and emergency track from the latest patrol start onward. onCreateView requests
 * the map asynchronously and installs location observers. onMapReady stores the map and asks for
 * fine location permission; only when it is granted does it enable the my-location layer, load
 * events in a coroutine and register a GPS status listener. The observers and that listener share
 * the two fix timestamps. polylinesTrack and markers hold the drawn overlays so that a redraw can
 * remove them first.
 */
package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.location.GpsStatus
import android.location.LocationManager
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
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.database.SOSDBEvent
import ch.jallevik.alpinepro.ui.activities.SOSTimelineActivity.TimelineEvent
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.utils.format
import ch.jallevik.alpinepro.viewmodels.SOSViewModel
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

class SOSMapFragment : Fragment(), OnMapReadyCallback {

    /**
     * Taken from the activity's ViewModelProviders, so its state is shared with anything else in
     * the same activity that uses SOSViewModel.
     */
    private lateinit var viewModel: SOSViewModel
    /**
     * Set after the first fix has moved the camera, so that fix is the only one that recenters the
     * map.
     */
    private var isMapZoomedToUserLocation = false
    /**
     * Assigned only in onMapReady, which is why the location observer checks isInitialized before
     * using it.
     */
    private lateinit var map: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * elapsedRealtime milliseconds of the last non-null fix. It starts at 0, so once the device
     * has been up for more than 15 s, the GOOD check fails until a fix arrives.
     */
    var lastLocationTimestamp : Long = 0
    /**
     * elapsedRealtime milliseconds of the last userLocationAccuracy emission, whatever its value.
     */
    var lastInnacurateLocationTimestamp : Long = 0

    private var polylinesTrack: MutableList<Polyline> = mutableListOf()
    private var markers: MutableList<Marker> = mutableListOf()
    /** Removes the GPS status listener that the location grant added, with the view. */
    private var removeGpsStatusListener: (() -> Unit)? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val returnView = inflater.inflate(R.layout.map_layout, container, false)

        // Throws if the inflated layout yields no SupportMapFragment under this id.
        val mapFragment = childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment

        // The !! throws if the fragment is not attached to an activity at this point.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)

        // onMapReady runs later, so map is still uninitialized when this method returns.
        mapFragment.getMapAsync(this)

        activity?.apply {
            viewModel = ViewModelProviders.of(this).get(SOSViewModel::class.java)

            // Placeholder until the first non-null fix overwrites it in setObservers.
            viewModel.userLocationText.value = getString(R.string.general_acquiring_gps_location)

            // Must follow the viewModel assignment, because the observers read viewModel.
            setObservers()

        } ?: throw Exception("Invalid Activity")
        return returnView
    }

    private fun setObservers() {
        // Bound to the fragment's lifecycle, so updates stop once it is destroyed.
        viewModel.userLocation.observe(this, Observer {
            if (it != null) {
                lastLocationTimestamp = SystemClock.elapsedRealtime()
                // The altitude comes from viewModel.userLocationAltitude as it stands when the fix
                // arrives, not from the fix itself.
                viewModel.userLocationText.value = "Lat: ${it.latitude}°, Lng: ${it.longitude}°, Alt: ${format(viewModel.userLocationAltitude, 1)} m"
                // The camera is moved only for the first fix once the map is ready, so later fixes
                // do not pull the map away from where the user has panned.
                if (!isMapZoomedToUserLocation && ::map.isInitialized) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 18f))
                    isMapZoomedToUserLocation = true
                }
            }
        })
        // Any emission counts as an inaccurate fix. It forces POOR and refreshes the timestamp
        // that keeps the GPS listener from reporting LOST.
        viewModel.userLocationAccuracy.observe(this, Observer {
            lastInnacurateLocationTimestamp = SystemClock.elapsedRealtime()
            viewModel.gpsStatus.value = SOSViewModel.GpsStatus.POOR
        })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

        activity?.apply {
            // The first lambda runs on grant and the second on refusal, so none of the location
            // setup happens without the permission.
            PermissionsManager.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, resources.getString(R.string.sos_permission_allow_user_location), {
                // Enabling the my-location layer requires the location permission, which is why it
                // sits inside the grant callback.
                map.isMyLocationEnabled = true

                prepareRoute()

                fusedLocationClient.lastLocation.addOnSuccessListener {
                }
                // The !! throws if the fragment has been detached by the time the grant callback
                // runs.
                val locationManager = this@SOSMapFragment.activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

                removeGpsStatusListener = locationManager?.addGpsStatusListenerOrCallback(GpsStatus.Listener {
                    Log.d("GPS", it.toString())
                    // Converts each raw GpsStatus event into the view model's status. Unlisted
                    // event codes map to UNKNOWN.
                    when (it) {
                        GpsStatus.GPS_EVENT_FIRST_FIX -> {
                            viewModel.gpsStatus.value = SOSViewModel.GpsStatus.GETTING_LOCATION
                        }
                        GpsStatus.GPS_EVENT_STARTED -> viewModel.gpsStatus.value = SOSViewModel.GpsStatus.CHECKING
                        GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {

                            // Good while fixes are recent, lost once neither accurate nor inaccurate fixes arrive
                            if (SystemClock.elapsedRealtime() - lastLocationTimestamp < 15000) {
                                viewModel.gpsStatus.value = SOSViewModel.GpsStatus.GOOD
                            } else if (SystemClock.elapsedRealtime() - lastInnacurateLocationTimestamp > 15000) {
                                viewModel.gpsStatus.value = SOSViewModel.GpsStatus.LOST
                            }

                        }
                        GpsStatus.GPS_EVENT_STOPPED -> viewModel.gpsStatus.value = SOSViewModel.GpsStatus.STOPPED
                        else -> viewModel.gpsStatus.value = SOSViewModel.GpsStatus.UNKNOWN
                    }
                })
            },
            {
                // When permission is not allowed
            })
        }

        // Builds the popup body for markers from addMarker: a bold centered title above the
        // snippet text.
        map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker): View? {

                val v = LinearLayout(context)
                v.orientation = LinearLayout.VERTICAL

                v.apply {
                    val titleView = TextView(context).apply {
                        setTextColor(resources.getColor(R.color.colorTextDetails))
                        gravity = Gravity.CENTER
                        textSize = 12.toFloat()
                        typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
                        text = marker.title
                    }

                    val snippetView = TextView(context).apply {
                        setTextColor(resources.getColor(R.color.colorTextReference))
                        setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL))
                        setTextSize(10.toFloat())
                        // addMarker's snippet contains a newline, so the date shows on its own
                        // line.
                        text = marker.snippet
                    }
                    addView(titleView)
                    addView(snippetView)
                }

                return v
            }

            override fun getInfoWindow(marker: Marker): View? {
                // Keep the default window frame around getInfoContents
                return null
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Null, and so skipped, when permission was never granted and no listener was added.
        removeGpsStatusListener?.invoke()
    }

    fun prepareRoute(){
        // Loads events off the main thread. drawRoute then posts the map work back to the UI
        // thread.
        GlobalScope.launch {
            val events = SOSEventsHelper.getAllSOSEvents()
            drawRoute(events)
        }
    }

    private fun drawRoute(events: List<SOSDBEvent>?) {
        // With no events it returns before clearing, so overlays from an earlier draw stay on the
        // map.
        if (events.isNullOrEmpty()) return

        activity?.apply {
            // Polylines and markers may only be added or removed on the main thread.
            runOnUiThread {
                var polyline: PolylineOptions? = null
                // Overlays from a previous call are removed first so that a redraw does not stack
                // duplicates.
                for (p in polylinesTrack){
                    p.remove()
                }
                for (m in markers){
                    m.remove()
                }

                // The event handled in the previous loop pass. It is used to detect a transition
                // just after a start event and to place end markers.
                var previousEvent: TimelineEvent? = null

                var iterEvents : MutableList<TimelineEvent> = mutableListOf()
                for (dbEvent in events){

                    // Only the events since the latest patrol start are drawn
                    if (dbEvent.type == SOSEventType.StartPatrol.value) iterEvents = mutableListOf()

                    // Events without eventData are skipped. The !! throws if fromInt does not
                    // recognize a type code.
                    dbEvent.eventData?.let { eventData ->
                        iterEvents.add(TimelineEvent(eventData, SOSEventType.fromInt(dbEvent.type)!!, dbEvent.guid))
                    }
                }

                for (event in iterEvents){
                    when (event.type){
                        SOSEventType.StartPatrol -> {
                            polyline = PolylineOptions()
                                .width(10F)
                                .color(Color.BLUE)
                        }
                        SOSEventType.Patrol -> {
                            event.event.location?.let {
                                // Only the first located fix after StartPatrol gets the start
                                // marker.
                                if (previousEvent?.type == SOSEventType.StartPatrol){
                                    addMarker("Start Patrolling", it.latitude, it.longitude, it.timestamp, R.drawable.ic_sos_start_patrolling)
                                }

                                // When no polyline is open, for example after EndPatrol, the fix
                                // gets no line.
                                polyline?.add(LatLng(it.latitude, it.longitude))
                            }
                        }
                        SOSEventType.EndPatrol -> {

                            polyline?.let {
                                polylinesTrack.add(map.addPolyline(it))
                            }

                            // The end marker is placed at the location of the preceding event, not
                            // at the EndPatrol event's own data.
                            previousEvent?.event?.location?.let {
                                addMarker("End Patrolling", it.latitude, it.longitude, it.timestamp, R.drawable.ic_sos_start_patrolling)
                            }

                            // Closing the line stops further fixes from joining it until another
                            // start event opens a new one.
                            polyline = null
                        }
                        SOSEventType.Emergency -> {
                            event.event.location?.let {

                                // StartEmergency falls into the else branch but still becomes
                                // previousEvent, so its first located fix reaches this branch. The
                                // blue line is extended to that fix and committed, and a red line
                                // begins. The add below then makes the same fix the red line's
                                // first point, so the two colors meet.
                                if (previousEvent?.type == SOSEventType.StartEmergency){
                                    polyline?.add(LatLng(it.latitude, it.longitude))

                                    polyline?.let { p ->
                                        polylinesTrack.add(map.addPolyline(p))
                                    }
                                    addMarker("Start Emergency", it.latitude, it.longitude, it.timestamp, R.drawable.ic_sos_start_emergency)

                                    polyline = PolylineOptions()
                                        .width(10F)
                                        .color(Color.RED)
                                }

                                polyline?.add(LatLng(it.latitude, it.longitude))
                            }
                        }
                        // Commits the red line and reopens a blue one, seeded below with the
                        // preceding event's location, so the patrol track resumes where the
                        // emergency ended.
                        SOSEventType.EndEmergency -> {

                            polyline?.let {
                                polylinesTrack.add(map.addPolyline(it))
                            }

                            polyline = PolylineOptions()
                                .width(10F)
                                .color(Color.BLUE)

                            previousEvent?.event?.location?.let {
                                addMarker("End Emergency", it.latitude, it.longitude, it.timestamp, R.drawable.ic_sos_start_emergency)
                                polyline?.add(LatLng(it.latitude, it.longitude))
                            }

                        }
                        else -> {

                        }
                    }
                    // Updated for every event, including those with no location and those the else
                    // branch ignores.
                    previousEvent = event
                }
                // Commits a line that is still open, such as a patrol with no EndPatrol yet.
                polyline?.let {
                    polylinesTrack.add(map.addPolyline(it))
                }
            }
        }
    }

    /**
     * date is read as epoch milliseconds through Date(long) and formatted with SimpleDateFormat's
     * default locale and time zone. Anchoring at 0.5, 0.5 centers the icon on the position.
     */
    private fun addMarker(title: String, latitude: Double, longitude: Double, date: Long, iconId: Int) {
        val marker: Marker = map.addMarker(
            MarkerOptions()
                .position(LatLng(latitude, longitude))
                .title(title)
                .snippet("Latitude: ${latitude}°, Longitude: ${longitude}°\nDate: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(date))}")
                .icon(BitmapDescriptorFactory.fromResource(iconId))
                .anchor(0.5f, 0.5f)
        )
        // Recorded so that the next drawRoute removes it before redrawing.
        markers.add(marker)
    }
}
