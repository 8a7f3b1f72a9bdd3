/*
 * Exposes two LiveData flags for the dashboard: whether the map is initialised and whether the
 * loading indicator shows.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

class DashboardViewModel: BaseViewModel() {

    var mapIsInitialized = MutableLiveData<Boolean>()
    var showLoadingIndicator = MutableLiveData<Boolean>()

}
