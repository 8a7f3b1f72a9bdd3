/*
 * Holds the light-vehicle screen's state as LiveData: user position and GPS status are written
 * from outside, while getVehiclesList fetches vehicles from FleetLightApi on the IO scheduler and
 * publishes them on the main thread. The injected api must be set before getVehiclesList runs, and
 * onCleared disposes the pending request.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData
import ch.jallevik.alpinepro.models.FleetLightVehicle
import ch.jallevik.alpinepro.network.FleetLightApi
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel
import com.google.android.gms.maps.model.LatLng
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class FleetLightViewModel : BaseViewModel() {
    // user location
    var userLocation = MutableLiveData<LatLng>()
    var userLocationAccuracy = MutableLiveData<Float>()
    var userLocationAltitude = 0.0
    var userLocationText = MutableLiveData<String>()
    var gpsStatus = MutableLiveData<GpsStatus>()

    enum class GpsStatus {
        UNKNOWN,
        LOST,
        GOOD,
        POOR,
        STOPPED,
        CHECKING,
        GETTING_LOCATION
    }

    // livedata -- vehicle list
    var vehicles = MutableLiveData<List<FleetLightVehicle>>()
    var selectedVehicleId = MutableLiveData<Long>()
    var selectedVehicleLabel = MutableLiveData<String>()
    var updatingSelectedVehicle = MutableLiveData<Boolean>()


    @Inject  lateinit var api: FleetLightApi
    private var subscriptionGetVehiclesList: Disposable? = null

    /**
     * Helpers.getAuthToken turns the credentials into a token. On success only entries of type
     * "Light" are kept. A failed request is only reported, which leaves vehicles and the label
     * unchanged.
     */
    fun getVehiclesList(email:String, password:String, tenant:String) {
        subscriptionGetVehiclesList = api.getVehiclesList(Helpers.getAuthToken(email, password), tenant)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doOnTerminate {  }
                .subscribe(
                        { list ->
                            vehicles.value = list.filter { it.type == "Light" }
                            // A null id counts as 0, so the label is refreshed only for a positive
                            // id. If that id is missing from the filtered list (e.g. id 7 belongs
                            // to a non-Light vehicle), the label becomes "".
                            if(selectedVehicleId.value?: 0L > 0 )  {
                                 selectedVehicleLabel.value = vehicles.value?.firstOrNull{ it.id == selectedVehicleId.value }?.label?: ""
                            }
                        },
                        { FirebaseHelper.trackHTTPError("FleetLightViewModel.getVehiclesList: $it") }
                )
    }


    override fun onCleared()  {
        super.onCleared()
        // Stops the request so its callbacks no longer write LiveData after the ViewModel is
        // cleared.
        subscriptionGetVehiclesList?.dispose()
    }
}
