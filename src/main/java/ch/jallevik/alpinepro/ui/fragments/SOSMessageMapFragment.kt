package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.format
import ch.jallevik.alpinepro.viewmodels.SOSViewModel

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * SOSMessageMapFragment Class
 *
 * This Class handles the map which is shown in the SOS MessageActivity.
 * It has all necessary managers for the map.
 */
class SOSMessageMapFragment : Fragment(), OnMapReadyCallback {

    private lateinit var viewModel : SOSViewModel

    // the Google Map API
    private lateinit var map: GoogleMap

    // client to get always access to the mobiles location services
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v =  inflater.inflate(R.layout.map_layout, container, false)
        // init the map fragment
        val mapFragment = childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment
        // client
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)
        // get map
        mapFragment.getMapAsync(this)
        // return inflated view
        return v
    }

    /* get shared view model */
    override fun onCreate(savedInstanceState: Bundle?) {
        // onCreate runs before onCreateView, so viewModel is set before getMapAsync can call
        // onMapReady.
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so the chosen location and its text reach the message
            // screen.
            viewModel = ViewModelProviders.of(it).get(SOSViewModel::class.java)
        } ?: throw Exception("Invalid Activity");
    }

    /* called when the Google Maps API is ready in the UI */
    override fun onMapReady(googleMap: GoogleMap) {

        // init func fields
        map = googleMap

        // set the map type to hybrid
        map.mapType = GoogleMap.MAP_TYPE_HYBRID

        // set the message location
        val msgFormat = viewModel.messageFormat.value
        // A location stored in the message is applied before the permission request. That fills
        // getUserLocation, so the device location below is then skipped.
        val location : LatLng? = msgFormat?.location
        if (location != null) {
            viewModel.userLocation.value = LatLng(location.latitude, location.longitude)
            // The altitude is taken from the view model and is not part of the LatLng.
            viewModel.userLocationText.value = "Lat: " + location.latitude.format(6) + "\u00B0, Lng: " + location.longitude.format(6) + "\u00B0, Alt: " + viewModel.userLocationAltitude.format(1)
            // Clearing first keeps only one marker on the map.
            map.clear()
            map.addMarker(MarkerOptions().position(location))
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(viewModel.userLocation.value, 18.0F))
        }

        // add an on tap method for the map to send the points gps coordinates
        map.setOnMapClickListener {
            // prenvent location selection in locked message
            val messageFormat = viewModel.messageFormat.value
            // With no message format, the location counts as unlocked and taps are accepted.
            if(messageFormat == null || !messageFormat.locked)
            {
                map.clear()
                map.addMarker(MarkerOptions().position(it))
                viewModel.userLocation.value = LatLng(it.latitude, it.longitude)
                viewModel.userLocationText.value = "Lat: " + it.latitude.format(6) + "\u00B0, Lng: " + it.longitude.format(6) + "\u00B0, Alt: " + viewModel.userLocationAltitude.format(1)
                // Any location picked by tapping marks the message as unsaved.
                viewModel.isMessageSaved.value = false
            }
        }

        // get & show current user location if possible, ask for permission if needed
        activity?.let {
            // This runs on every onMapReady, so the permission is checked again each time the map
            // is created.
            PermissionsManager.requestPermission(it, Manifest.permission.ACCESS_FINE_LOCATION, "Please allow the location permission for displaying the current user location", onPermissionGranted =  {
                // show GPS location on our google map if permission is granted
                map.isMyLocationEnabled = true;

                fusedLocationClient.getLastLocation()
                    .addOnSuccessListener { location : Location? ->
                        // Got last known location. In some rare situations this can be null.
                        // only set location if not set
                        if (location != null) {
                            // Only used as a fallback: a location from the message or from a tap,
                            // even one made before this callback returns, takes priority.
                            if(viewModel.userLocation.value == null)
                            {
                                val currentLocation : LatLng = LatLng(location.latitude, location.longitude)
                                map.addMarker(MarkerOptions().position(currentLocation))
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 18f))
                                // save location
                                viewModel.userLocation.value = LatLng(location.latitude, location.longitude)
                                // Unlike the other two texts, this one uses full labels and has no
                                // altitude.
                                viewModel.userLocationText.value = "Latitude: " + location.latitude.format(6) + "\u00B0, Longitude: " + location.longitude.format(6) + "\u00B0"
                                viewModel.isMessageSaved.value = false
                            }
                        }
                    }
            }, onPermissionRefused =  {
                // do nothing, permission manager handles it
            })
        }
    }
}
