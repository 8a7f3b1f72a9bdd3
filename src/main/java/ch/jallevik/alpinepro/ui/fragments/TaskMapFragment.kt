/*
 * Shows and edits a task's location on a hybrid Google map that lives as a child fragment of this
 * one, with the TaskViewModel shared at activity scope. onCreateView gets the view model and
 * location client, asks for the map asynchronously and hooks up the camera observer. onMapReady
 * then stores the map, draws any saved location and, for a newly created task only, lets a tap or
 * the device's last known position set the coordinates. Coordinates are kept on the task as
 * strings, and each change is signalled through shouldUpdateLocation.
 */
package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.TaskViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class TaskMapFragment : Fragment(), OnMapReadyCallback {
    private lateinit var viewModel: TaskViewModel
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var map:GoogleMap
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.map_layout, container, false)

        activity?.let {
            viewModel = ViewModelProviders.of(it).get(TaskViewModel::class.java)
            // The map fragment is looked up in the child fragment manager, so it has to be
            // declared inside map_layout under task_details_map for this cast to succeed.
            val mapFragment = childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(it)
            mapFragment.getMapAsync(this)
            setObservers()
        }?:run {
            throw Exception("Invalid Activity")
        }
        return view
    }

    private fun setObservers(){
        val updateToLocationLiveData = viewModel.shouldUpdateToTaskLocation
        updateToLocationLiveData.observe(viewLifecycleOwner, Observer {
            val lat = viewModel.task.latitude
            val lon = viewModel.task.longitude
            // Both coordinates must be present as non-empty strings; for example "46.5" and "7.9"
            // become LatLng(46.5, 7.9) and the camera flies there at street-level zoom 17.
            if(lat != null && lat.isNotEmpty() && lon != null && lon.isNotEmpty()){
                val latLng = LatLng(lat.toDouble(), lon.toDouble())
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))
            }
        })
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

        // Only tasks still being created can have their location picked by tapping; existing tasks
        // just display theirs.
        if(viewModel.isNewlyCreated){
            map.setOnMapClickListener{
                it.run {
                    // Clearing first keeps a single marker on the map, so repeated taps move the
                    // pin instead of adding more.
                    map.clear()
                    map.addMarker(MarkerOptions().position(it))
                    viewModel.task.latitude = latitude.toString()
                    viewModel.task.longitude = longitude.toString()
                    // Setting this flag tells other observers of the shared view model that the
                    // task's coordinates have changed.
                    viewModel.shouldUpdateLocation.setValue(true)
                }
            }
        }

        val lat = viewModel.task.latitude
        val lon = viewModel.task.longitude
        if(lat != null && lat.isNotEmpty() && lon != null && lon.isNotEmpty()){
            val latLng = LatLng(lat.toDouble(), lon.toDouble())
            map.addMarker(MarkerOptions().position(latLng).title("Task location"))
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))
        }

        activity?.let {activity ->
            PermissionsManager.requestPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
                "Please allow the location permission for displaying the current user location",
                {
                    googleMap.isMyLocationEnabled = true

                    // The last known location can be null. It is applied only to a new task whose
                    // latitude and longitude are both still empty, so a tapped or saved location
                    // is never overwritten. Its wider zoom of 12 shows the surrounding area.
                    fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                        if(location != null && viewModel.isNewlyCreated && (viewModel.task.latitude.isNullOrEmpty() && viewModel.task.longitude.isNullOrEmpty())){
                            viewModel.task.latitude = location.latitude.toString()
                            viewModel.task.longitude = location.longitude.toString()
                            viewModel.shouldUpdateLocation.setValue(true)
                            val latLng = LatLng(location.latitude, location.longitude)
                            map.addMarker(MarkerOptions().position(latLng))
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f))
                        }
                    }
                },
                {}
            )
        }
    }
}
