/*
 * Loads map capabilities for a tenant and hash from GISMapApi and keeps the map screen's display
 * flags as LiveData. loadCapabilities lowers capabilitiesAreLoaded and shows the loading
 * indicator. The result then arrives on the main thread, where one of the two private handlers
 * ends the loading state. The injected api must be set before loading.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData
import ch.jallevik.alpinepro.models.GISMapCapabilities
import ch.jallevik.alpinepro.network.GISMapApi
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class GISMapViewModel : BaseViewModel() {

    // capabilities
    var capabilitiesAreLoaded: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Written only on success, so after a failed reload it still holds the earlier result while
     * capabilitiesAreLoaded is false.
     */
    var capabilities: GISMapCapabilities? = null

    // state
    var mapIsInitialized: MutableLiveData<Boolean> = MutableLiveData()
    var mapJavascriptIsInitialized: MutableLiveData<Boolean> = MutableLiveData()
    var layersListDisplay = MutableLiveData<Boolean>()
    var legendVisibility = MutableLiveData<Boolean>()
    var showLoadingIndicator = MutableLiveData<Boolean>()
    var mapShowTooltip = MutableLiveData<Boolean>()
    var mapTooltipData = MutableLiveData<String>()
    var is3DMapDisplayed = false

    @Inject  lateinit var api: GISMapApi
    private var subscription: Disposable? = null

    fun loadCapabilities(tenant:String, hash:String) {
        capabilitiesAreLoaded.value = false
        showLoadingIndicator.value = true
        subscription = api.getCapabilities(tenant, hash)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doOnTerminate {  }
                .subscribe(
                        { result -> onRetrieveCapabilitiesSuccess(result) },
                        { onRetrieveCapabilitiesError() }
                )
    }

    private fun onRetrieveCapabilitiesSuccess(capabilities: GISMapCapabilities) {
        this.capabilities = capabilities
        // capabilities is stored first so that observers reacting to true can already read it.
        capabilitiesAreLoaded.value = true
        showLoadingIndicator.value = false
    }

    private fun onRetrieveCapabilitiesError() {
        // Leaves capabilitiesAreLoaded false and reports nothing, so observers can tell failure
        // only from the indicator going off without the flag rising.
        showLoadingIndicator.value = false
    }

    override fun onCleared() {
        super.onCleared()
        subscription?.dispose()
    }
}
