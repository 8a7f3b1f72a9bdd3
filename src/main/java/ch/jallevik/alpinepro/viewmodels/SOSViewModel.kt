/*
 * Holds the state of an SOS screen and loads its data from SOSApi: the message format, text
 * translations and reprojected coordinates, and it also sends reports. Every request builds an
 * auth token from email and password, runs on the io scheduler and delivers its result on the main
 * thread. There the result either writes a LiveData value or calls a callback. The location fields
 * are plain public state that callers write and that reprojectCurrentUserCoordinates reads, so
 * userLocation should hold a value before that call. Each request keeps its Disposable in a
 * lateinit field, and onCleared disposes whichever of those fields were assigned.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageTranslationFormat
import ch.jallevik.alpinepro.models.SOSMessageTranslationGroup
import ch.jallevik.alpinepro.network.SOSApi
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

import com.google.android.gms.maps.model.LatLng

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject

import retrofit2.HttpException

class SOSViewModel : BaseViewModel() {

    /**
     * Injected from outside, so it must be set before any request method runs, or the lateinit
     * access throws.
     */
    @Inject
    lateinit var api: SOSApi

    /**
     * Each field keeps only the latest subscription of its request. Calling the same request twice
     * overwrites the field, so onCleared disposes only the newest one.
     */
    private lateinit var subscriptionGetMessageFormat: Disposable
    private lateinit var subscriptionGetMessageTranslations: Disposable
    private lateinit var subscriptionCreateMessage: Disposable
    private lateinit var subscriptionUpdateMessage: Disposable
    private lateinit var subscriptionSendReport: Disposable
    private lateinit var subscriptionGetReprojectedCoordinates: Disposable

    // location
    var userLocationAltitude: Double = 0.0
    var userLocationText = MutableLiveData<String>()
    var userLocation = MutableLiveData<LatLng>()
    var userLocationAccuracy = MutableLiveData<Float>()
    var messageFormat = MutableLiveData<SOSMessageFormat>()
    var messageTranslations = MutableLiveData<SOSMessageTranslationFormat>()
    var reprojectedCoordinates = MutableLiveData<String>()
    /**
     * Set to true each time a new format arrives and never reset here, so observers see it as an
     * event signal.
     */
    var shouldUpdateMessageFormat = MutableLiveData<Boolean>()
    var messageFormatHasErrors = MutableLiveData<Boolean>()
    var shouldUpdateMessageTranslations = MutableLiveData<Boolean>()
    /**
     * A message starts out counted as saved and not sending.
     */
    var isMessageSaved = MutableLiveData<Boolean>(true)
    var isSendingMessage = MutableLiveData<Boolean>(false)

    // error handling
    var shouldDisplayError = MutableLiveData<Boolean>()
    /**
     * Plain fields rather than LiveData, filled by onError alongside shouldDisplayError.
     */
    var errorCode = ErrorCodes.DEFAULT
    var errorMessage = ""

    // gps provider
    var gpsStatus = MutableLiveData<GpsStatus>()

    /**
     * On failure this logs the error and raises messageFormatHasErrors, whereas a failed
     * translations request only logs.
     */
    fun getMessageFormat(email: String, password: String, tenant: String) {
        subscriptionGetMessageFormat = api
            .getMessageFormat(Helpers.getAuthToken(email, password), tenant)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  }
            .doOnTerminate {  }
            .subscribe(
                {
                    messageFormat.value = it
                    shouldUpdateMessageFormat.value = true
                },
                {
                    FirebaseHelper.trackHTTPError("SOSViewModel.getMessageFormat: $it")
                    messageFormatHasErrors.value = true
                }
            )
    }

    fun getMessageTranslations(email: String, password: String, tenant: String) {
        subscriptionGetMessageTranslations = api
            .getMessageTranslations(Helpers.getAuthToken(email, password), tenant)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  }
            .doOnTerminate {  }
            .subscribe(
                {
                    messageTranslations.value = it
                    shouldUpdateMessageTranslations.value = true
                },
                {
                    FirebaseHelper.trackHTTPError("SOSViewModel.getMessageTranslations: $it")
                }
            )
    }

    fun reprojectCurrentUserCoordinates(email: String, password: String, tenant: String) {
        subscriptionGetReprojectedCoordinates = api
            .getReprojectedCoordinates(
                Helpers.getAuthToken(email, password),
                tenant,
                userLocation.value?.longitude ?: 0.0,
                userLocation.value?.latitude ?: 0.0,
                userLocationAltitude
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  }
            .doOnTerminate {  }
            .subscribe(
                {
                    // Only the template string of the response is kept.
                    reprojectedCoordinates.value = it.template
                },
                {
                    FirebaseHelper.trackHTTPError("SOSViewModel.getReprojectedCoordinates: $it")
                }
            )
    }

    /**
     * completed receives true on success and false on any error, and it runs on the main thread.
     */
    fun sendReport(email: String, password: String, tenant: String, messageId: String, completed: (
        Boolean
    ) -> Unit) {
        subscriptionSendReport = api
            .sendReport(Helpers.getAuthToken(email, password), tenant, messageId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {  }
            .doOnTerminate {  }
            .subscribe(
                {
                    completed(true)
                },
                {
                    completed(false)
                }
            )
    }

    private fun onError(error: Throwable) {
        shouldDisplayError.value = true
        errorMessage = error.localizedMessage ?: ""
        // A 401 maps to HTTP_UNAUTHORIZED, a 404 to HTTP_NOT_FOUND and any other HTTP status to
        // HTTP_UNKNOWN. A connect failure and a socket timeout both map to NO_CONNECTION. Any
        // other exception type leaves errorCode at its previous value.
        if (error is UnknownHostException) {
            errorCode = ErrorCodes.UNKNOWN_HOST
        } else if (error is HttpException) {
            errorMessage = error.localizedMessage
            when (error.code()) {
                401 -> {
                    errorCode = ErrorCodes.HTTP_UNAUTHORIZED
                }
                404 -> {
                    errorCode = ErrorCodes.HTTP_NOT_FOUND
                }
                else -> {
                    errorCode = ErrorCodes.HTTP_UNKNOWN
                }
            }
        } else if (error is ConnectException) {
            errorCode = ErrorCodes.NO_CONNECTION
        } else if (error is SocketTimeoutException) {
            errorCode = ErrorCodes.NO_CONNECTION
        }
    }

    // Falls back to the given text when no matching translation exists
    fun getTranslatedText(text: String, language: String): String {
        // Keys match case-insensitively, and a group with a null key never matches. For example,
        // text "Help" finds key "HELP", and language "de" then picks the item tagged "DE". If
        // translations are not loaded yet, or nothing matches, the original text is returned.
        val foundTranslationGroup: SOSMessageTranslationGroup? = messageTranslations.value?.translationsList?.firstOrNull { it.key?.toLowerCase() == text.toLowerCase() }
        return foundTranslationGroup?.items?.firstOrNull { it.language.toLowerCase() == language.toLowerCase() }?.value ?: text
    }

    override fun onCleared() {
        super.onCleared()
        // API requests
        if (::subscriptionGetMessageFormat.isInitialized) subscriptionGetMessageFormat.dispose()
        if (::subscriptionGetMessageTranslations.isInitialized) subscriptionGetMessageTranslations.dispose()
        if (::subscriptionCreateMessage.isInitialized) subscriptionCreateMessage.dispose()
        if (::subscriptionUpdateMessage.isInitialized) subscriptionUpdateMessage.dispose()
        if (::subscriptionSendReport.isInitialized) subscriptionSendReport.dispose()
        if (::subscriptionGetReprojectedCoordinates.isInitialized) subscriptionGetReprojectedCoordinates.dispose()
    }

    /**
     * The states published through gpsStatus, which callers set while tracking the location
     * provider.
     */
    enum class GpsStatus {
        UNKNOWN,
        LOST,
        GOOD,
        POOR,
        STOPPED,
        CHECKING,
        GETTING_LOCATION
    }
}
