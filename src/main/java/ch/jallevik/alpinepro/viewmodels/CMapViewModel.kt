/*
 * Holds the map collector screen's state as LiveData fields that the UI observes. It runs two
 * network calls with RxJava on an IO thread and delivers their results on the main thread.
 * loadCapabilities stores the fetched capabilities and tells the UI to refresh. uploadImage adds
 * the uploaded file's URL as an attachment inside the JSON held in selectedValue. Both calls send
 * failures through one error mapper that sets errorCode, and both disposables are released in
 * onCleared.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.models.CMCapabilities
import ch.jallevik.alpinepro.models.CollectorAttribute
import ch.jallevik.alpinepro.models.CollectorGeneralAttachment
import ch.jallevik.alpinepro.models.CollectorGeneralAttribute
import ch.jallevik.alpinepro.models.CollectorGroup
import ch.jallevik.alpinepro.network.CMapApi
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

import com.squareup.moshi.Moshi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject

import okhttp3.MultipartBody

import retrofit2.HttpException

class CMapViewModel: BaseViewModel() {
    /**
     * Field injection: api must be set before either network method runs, or Kotlin throws an
     * uninitialized property error.
     */
    @Inject
    lateinit var api: CMapApi

    var capabilities: CMCapabilities? = null
    /**
     * Kept so onCleared can dispose the running capabilities request.
     */
    private var subscription: Disposable? = null
    private var subscriptionUploadImage: Disposable? = null
    var attributesDisplay = MutableLiveData<Boolean>()
    var shouldUpdateCapabilities = MutableLiveData<Boolean>()
    var shouldUpdateAttributes = MutableLiveData<Boolean>()
    var loadingVisibility = MutableLiveData<Boolean>()
    var selectedGroup = MutableLiveData<CollectorGroup>()
    var selectedAttribute = MutableLiveData<CollectorAttribute>()
    /**
     * Holds the selected value as a JSON string, which getGeneralAttribute parses and uploadImage
     * rewrites.
     */
    var selectedValue = MutableLiveData<String>()
    var shouldUpdatePhotos = MutableLiveData<Boolean>()
    var interactionState = MutableLiveData<InteractionState>()
    var deleteFeatureEnabled = MutableLiveData<Boolean>()

    var errorCode = MutableLiveData<ErrorCodes>()
    /**
     * Set only for HTTP errors; other error types leave the earlier text as it was.
     */
    var errorMessage: String = ""

    enum class InteractionState{
        INITIALIZING, SELECTING, SELECTED, CREATING, EDITING
    }

    fun loadCapabilities() {
        // Set back to false only in the success or error handler.
        loadingVisibility.value = true
        subscription = api.getCapabilities()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doOnTerminate { }
                .subscribe(
                        { onRetrieveCapabilitiesSuccess(it) },
                        { onRetrieveCapabilitiesError(it) }
                )
    }

    fun uploadImage(file: MultipartBody.Part) {
        subscriptionUploadImage = api.uploadImage(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {  }
                .doOnTerminate {  }
                .subscribe(
                        {

                            // Reparses the current selectedValue so the attachment is added to the
                            // latest JSON. A null attachment list is first replaced with an empty
                            // mutable one.
                            val gAttribute = getGeneralAttribute()
                            if (gAttribute?.attachments == null)
                                gAttribute?.attachments = mutableListOf()

                            gAttribute?.attachments?.add(CollectorGeneralAttachment(
                                    "title",
                                    it.files[0].url))

                            val moshi = Moshi.Builder().build()
                            val jsonAdapter = moshi.adapter(CollectorGeneralAttribute::class.java)
                            // Assigning the serialised JSON back to selectedValue lets observers
                            // see the new attachment. shouldUpdatePhotos then tells the UI to
                            // redraw the photos.
                            val newValue = jsonAdapter.toJson(gAttribute)
                            selectedValue.value = newValue
                            shouldUpdatePhotos.value = true
                        },
                        {
                            // Upload failures reuse the capabilities error mapper, which also
                            // hides the loading indicator.
                            onRetrieveCapabilitiesError(it)
                        }
                )
    }

    fun getGeneralAttribute(): CollectorGeneralAttribute? {
        val moshi = Moshi.Builder().build()
        val jsonAdapter = moshi.adapter(CollectorGeneralAttribute::class.java)
        // Builds a new Moshi adapter on each call and parses whatever selectedValue holds at that
        // moment.
        return jsonAdapter.fromJson(selectedValue.value)
    }

    private fun onRetrieveCapabilitiesSuccess(capabilities: CMCapabilities) {
        this.capabilities = capabilities
        loadingVisibility.value = false
        shouldUpdateCapabilities.value = true
    }

    private fun onRetrieveCapabilitiesError(error: Throwable) {
        loadingVisibility.value = false
        // For example, an HttpException with code 403 maps to HTTP_UNKNOWN. An exception type not
        // listed leaves errorCode unchanged, so only the loading indicator reacts.
        when (error) {
            is UnknownHostException ->
                errorCode.value = ErrorCodes.UNKNOWN_HOST
            is HttpException -> {
                errorMessage = error.localizedMessage
                errorCode.value = when (error.code()) {
                    401 -> ErrorCodes.HTTP_UNAUTHORIZED
                    404 -> ErrorCodes.HTTP_NOT_FOUND
                    else -> ErrorCodes.HTTP_UNKNOWN
                }
            }
            is ConnectException ->
                errorCode.value = ErrorCodes.NO_CONNECTION
            is SocketTimeoutException ->
                errorCode.value = ErrorCodes.NO_CONNECTION
        }
    }

    /**
     * Disposing both subscriptions stops their handlers from writing LiveData after the ViewModel
     * is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        subscription?.dispose()
        subscriptionUploadImage?.dispose()
    }
}
