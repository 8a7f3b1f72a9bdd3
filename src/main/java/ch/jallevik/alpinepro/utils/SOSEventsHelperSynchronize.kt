package ch.jallevik.alpinepro.utils

import android.content.Context

import ch.jallevik.alpinepro.network.SOSApi

import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Synchronize not synchronized events and messages
 */
internal fun runSynchronize(
    context: Context,
    dataSynchronized: (result: Boolean) -> Unit,
    onMessageUpdate: (guid: String, id: Long) -> Unit,
    messageSynchronized: (result: Boolean) -> Unit
) {

    // With nothing left to send both report success, so that a caller waiting for them (the
    // message's Send) goes on.
    val events = SOSEventsHelper.sosDatabase?.getNotSyncedEvents()
    if (events.isNullOrEmpty()) {
        dataSynchronized(true)
        messageSynchronized(true)
        return
    }

    // Get details of the logged user (email, password and tenant)
    val userDetails = HelperLogin.getDetails(context)

    // Get request data for events and messages
    val requestData = SOSEventsHelper.getSyncRequestData(events) ?: return

    // If we have nothing to sync, just report success
    if (!(requestData.events.isNullOrEmpty() && requestData.messages.isNullOrEmpty())) {

        // Prepare retrofit; request bodies and headers carry credentials, so only request lines are logged
        val httpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)
        // A new HTTP client and Retrofit instance are built on every synchronize call.
        val httpClient = OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build()

        // Each request is subscribed on Schedulers.io(), so network work stays off the caller's
        // thread.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(MoshiConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
        val sosApi = retrofit.create(SOSApi::class.java)

        // First check if we have Events to sync
        if (!requestData.events.isNullOrEmpty()) {

            // We have events to sync, sync them and execute the given callback with the result
            SOSEventsHelper.synchronizeData(context, sosApi, userDetails.email, userDetails.password,
                userDetails.tenant, requestData.events, dataSynchronized)
        } else {
            // When only messages are pending, events still report success, so in this branch
            // dataSynchronized is always called.
            dataSynchronized(true)
        }

        // Then check if we have Messages to sync and execute the given callback with the result for each one
        if (!requestData.messages.isNullOrEmpty()) {
            // messageSynchronized is handed to every syncMessage call, so it can be called once
            // for each message.
            requestData.messages.forEach {
                SOSEventsHelper.syncMessage(context, sosApi, userDetails.email, userDetails.password,
                    userDetails.tenant, it, onMessageUpdate, messageSynchronized)
            }
        } else {
            // When only events are pending, messages report success once.
            messageSynchronized(true)
        }
    } else {
        dataSynchronized(true)
        messageSynchronized(true)
    }
}
