/*
 * Asks the server through UserApi to drop a Firebase Messaging token for a tenant, and signals
 * completion through isTokenUnregistered, which ends up true in every branch. The call runs on the
 * io scheduler, reports on the main thread, and is disposed in onCleared.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.network.UserApi
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class SettingsViewModel : BaseViewModel() {
    @Inject
    lateinit var api: UserApi

    private lateinit var subscriptionDeleteFirebaseMessagingToken: Disposable
    var isTokenUnregistered = MutableLiveData<Boolean>()
    var isNfcWritingEnabled = MutableLiveData<Boolean>()

    fun unRegisterFirebaseMessagingToken(
        email: String,
        password: String,
        tenant: String,
        token: String?
    ) {
        // A null or empty token skips the network call and reports unregistered at once.
        if (token != null && token.isNotEmpty()) {
            subscriptionDeleteFirebaseMessagingToken =
                api.deleteFirebaseMessagingToken(
                    Helpers.getAuthToken(email, password),
                    tenant,
                    token
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { }
                    .doOnTerminate { }
                    .subscribe({
                        isTokenUnregistered.value = true
                    }, {
                        // Failure is treated as unregistered as well
                        isTokenUnregistered.value = true
                    })
        } else {
            isTokenUnregistered.value = true
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The property stays unassigned when every call had a null or empty token. Reading it then
        // would throw UninitializedPropertyAccessException, so isInitialized is checked first.
        if (this::subscriptionDeleteFirebaseMessagingToken.isInitialized)
            subscriptionDeleteFirebaseMessagingToken.dispose()
    }
}
