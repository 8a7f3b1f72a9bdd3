/*
 * Records vehicle tracking sessions as start, location and stop rows in a local database, then
 * uploads the rows not yet sent to a remote API. A session is identified by a random guid kept in
 * shared preferences: startEvent writes it, addEvent tags each location row with it and drops
 * locations while it is empty, and endEvent clears it. synchronize reads the unsent rows,
 * getSyncRequestData turns them into request objects and marks them in progress, and the handlers
 * in synchronizeData mark them synchronized or return them to not synchronized. initializeDB must
 * run first, because every database call goes through the shared dao field and the event and sync
 * methods return early while it is null.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.location.Location
import ch.jallevik.alpinepro.models.FleetLightEvent
import ch.jallevik.alpinepro.models.FleetLightEventType
import ch.jallevik.alpinepro.models.FleetLightLocation
import ch.jallevik.alpinepro.models.FleetLightRequestEvent
import ch.jallevik.alpinepro.models.FleetLightRequestLocation
import ch.jallevik.alpinepro.models.FleetLightSyncState
import ch.jallevik.alpinepro.models.database.FleetLightDBEvent
import ch.jallevik.alpinepro.models.database.FleetLightDatabase
import ch.jallevik.alpinepro.models.database.FleetLightEventsDao
import ch.jallevik.alpinepro.network.FleetLightApi
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class FleetLightEventsHelper {

    private class EventTimeline(val guid: String, val eventType: FleetLightEventType, var startTime: Long, var endTime: Long) {}

    companion object {

        /**
         * Values returned by getTrackingState, chosen only by whether a session guid is stored.
         */
        const val TrackingStateNone = 0
        const val TrackingStateOngoing = 1

        private const val ShPrefFleetLightFolderKey = "alpine_pro_fleet_light"
        /**
         * getVehicleId reads this key, and addEvent stamps each location row with the value it
         * finds.
         */
        const val ShPrefFleetLightVehicleId = "fleet_light_selected_vehicle_id"
        private const val ShPrefFleetLightGuidKey = "fleet_light_tracking_guid"

        /**
         * Stays null until initializeDB gets a dao; the coroutines launched below read this field
         * when they run, not when they are launched.
         */
        internal var database : FleetLightEventsDao? = null

        /**
         * A null context leaves the field as it was, while a null database instance sets it back
         * to null.
         */
        fun initializeDB(context: Context?) {
            if (context == null) {
                return
            }

            val db = FleetLightDatabase.getInstance(context)
            database = db?.fleetLightEventsDataDao()
        }

        /**
         * Returns null when the database is not set up, which callers can tell apart from an empty
         * list; the query runs on the calling thread.
         */
        fun getAllEvents(): List<FleetLightDBEvent>? {
            if (database == null) {
                return null
            }

            return database?.getAll()
        }

        /**
         * The timestamp is taken on the calling thread, so it is the time of the call and not of
         * the later insert. If context or database is null, onCompleted is never called.
         */
        fun startEvent(context: Context?, vehicleId: Long, onCompleted: () -> Unit) {
            if (context == null || database == null) {
                return
            }

            val tempGuid = UUID.randomUUID().toString()
            val event = FleetLightEvent(System.currentTimeMillis(), null)

            GlobalScope.launch {
                // The guid is stored only after the insert, so locations passed to addEvent before
                // then find no guid and are dropped.
                database?.insert(FleetLightDBEvent(null, tempGuid, FleetLightEventType.Start.value, vehicleId, FleetLightSyncState.NotSynchronized.value, event))
                setGuid(context, tempGuid)

                onCompleted()
            }
        }

        fun endEvent(context: Context?, vehicleId: Long, onCompleted: () -> Unit) {
            if (context == null || database == null) {
                return
            }

            // Read before launching; with no session running this is empty and the stop row is
            // written with an empty guid.
            val tempGuid = getGuid(context)
            val event = FleetLightEvent(System.currentTimeMillis(), null)

            GlobalScope.launch {
                database?.insert(FleetLightDBEvent(null, tempGuid, FleetLightEventType.Stop.value, vehicleId, FleetLightSyncState.NotSynchronized.value, event))

                // Clearing the guid ends the session: getTrackingState reports none and addEvent
                // drops further locations. A session started since keeps its own guid.
                if (getGuid(context) == tempGuid) setGuid(context, "")

                onCompleted()
            }
        }

        /**
         * The row keeps two times: the wall clock time of this call and the location's own fix
         * time. Only the fix time is sent later.
         */
        fun addEvent(context: Context?, location: Location, onCompleted: () -> Unit) {
            if (context == null || database == null) {
                return
            }

            val guid = getGuid(context)

            if (guid.isEmpty()) {
                return
            }

            val timelineEventLocation = FleetLightLocation(
                location.latitude,
                location.longitude,
                location.time,
                location.altitude,
                location.bearing,
                location.speed,
                location.accuracy
            )
            val event = FleetLightEvent(System.currentTimeMillis(), timelineEventLocation)

            GlobalScope.launch {
                // The vehicle id is read from preferences when the row is written, not taken from
                // the start row, so a setVehicleId call during a session shows on later rows.
                database?.insert(FleetLightDBEvent(null, guid, FleetLightEventType.Ongoing.value, getVehicleId(context), FleetLightSyncState.NotSynchronized.value, event))

                onCompleted()
            }
        }

        /**
         * Depends only on the stored guid, not on the database, so it works before initializeDB.
         */
        fun getTrackingState(context: Context?): Int {
            val guid = getGuid(context)

            if (guid.isNotEmpty()) {
                return TrackingStateOngoing
            }

            return TrackingStateNone
        }

        /**
         * Returns 0 both when context is null and when no vehicle has been stored.
         */
        fun getVehicleId(context: Context?) : Long {
            if (context == null) {
                return 0
            }

            val settings = context.getSharedPreferences(ShPrefFleetLightFolderKey, MODE_PRIVATE) ?: return 0

            return settings.getLong(ShPrefFleetLightVehicleId, 0)
        }

        fun setVehicleId(context: Context?, value: Long) {
            if (context == null) {
                return
            }

            val settings = context.getSharedPreferences(ShPrefFleetLightFolderKey, MODE_PRIVATE) ?: return

            // apply writes to disk in the background, but the in-memory value changes at once, so
            // a getVehicleId call right after sees the new id.
            settings.edit().putLong(ShPrefFleetLightVehicleId, value).apply()
        }

        private fun getGuid(context: Context?) : String {
            if (context == null) {
                return ""
            }

            val settings = context.getSharedPreferences(ShPrefFleetLightFolderKey, MODE_PRIVATE) ?: return ""

            return settings.getString(ShPrefFleetLightGuidKey, "") ?: ""
        }

        internal fun setGuid(context: Context?, value: String?) {
            if (context == null) {
                return
            }

            val settings = context.getSharedPreferences(ShPrefFleetLightFolderKey, MODE_PRIVATE) ?: return

            // Passing null removes the key, and getGuid then returns the empty string, the same as
            // a cleared session.
            settings.edit().putString(ShPrefFleetLightGuidKey, value).apply()
        }

        /**
         * Each row is mapped by type: start gives state 0, stop gives 1 and a location row gives 2
         * with its coordinates. Rows of any other type, and location rows without a location, are
         * left out but still marked in progress. Example: ids 3, 4 and 5 as Start, Ongoing with no
         * location and Stop give two request events, and all rows up to id 5 become in progress.
         * Empty input returns null before anything is marked.
         */
        internal fun getSyncRequestData(notSyncedData: List<FleetLightDBEvent>): List<FleetLightRequestEvent>? {
            if (notSyncedData.isEmpty()) {
                return null
            }

            Logging.logEvent("Request Data Start: ")
            val requestData: MutableList<FleetLightRequestEvent> = mutableListOf<FleetLightRequestEvent>()
            for (timelineEvent in notSyncedData) {
                val eventData = timelineEvent.eventData

                if (timelineEvent.type == FleetLightEventType.Start.value) {
                    // guid, vehicleId, eventState, timestamp

                    val guid = timelineEvent.guid
                    val vehicleId = timelineEvent.vehicleId
                    val eventState = 0
                    // SimpleDateFormat uses the device time zone and adds no offset; with a UTC
                    // zone, a missing event data gives a timestamp of 0, which becomes
                    // 1970-01-01T00:00:00.
                    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(timelineEvent.eventData?.timestamp ?: 0))

                    val newEvent = FleetLightRequestEvent(eventState, vehicleId, guid, timestamp, null)
                    requestData.add(newEvent)
                } else if (timelineEvent.type == FleetLightEventType.Stop.value) {
                    // guid, vehicleId, eventState, timestamp

                    val guid = timelineEvent.guid
                    val vehicleId = timelineEvent.vehicleId
                    val eventState = 1
                    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(timelineEvent.eventData?.timestamp ?: 0))

                    val newEvent = FleetLightRequestEvent(eventState, vehicleId, guid, timestamp, null)
                    requestData.add(newEvent)
                } else if (timelineEvent.type == FleetLightEventType.Ongoing.value) {
                    val location = eventData?.location ?: continue

                    // guid, vehicleId, eventState, timestamp, location

                    val guid = timelineEvent.guid
                    val vehicleId = timelineEvent.vehicleId
                    val eventState = 2
                    // Location rows send the fix time of the location, not the time the row was
                    // recorded.
                    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(location.timestamp))

                    val newLocation = FleetLightRequestLocation(location.latitude, location.longitude, location.altitude, location.bearing, location.speed, location.accuracy)
                    val newEvent = FleetLightRequestEvent(eventState, vehicleId, guid, timestamp, newLocation)
                    requestData.add(newEvent)
                }
            }

            Logging.logEvent("updateAllSyncState: ")
            // Runs only after the list is built; the success and failure handlers below move rows
            // out of the in-progress state this call sets. Only rows up to the last one read are
            // marked, so a row stored since then waits for the next request.
            database?.updateSyncStateUpTo(FleetLightSyncState.NotSynchronized.value, FleetLightSyncState.InProgress.value, notSyncedData.maxOf { it.id ?: 0 })

            Logging.logEvent("Request Data: " + requestData.toString())
            return requestData
        }

        /**
         * If the database is not set up or nothing is waiting, dataSynchronized is never called. A
         * new HTTP client and API object are built on each call.
         */
        fun synchronize(context: Context?, dataSynchronized: (Boolean) -> Unit) {
            if (context == null || database == null) {
                return
            }

            GlobalScope.launch {
                val notSyncedEvents = database?.getNotSyncedEvents()
                if (notSyncedEvents == null || notSyncedEvents.isEmpty()){
                    return@launch
                }

                val myLoginDetails = HelperLogin.getDetails(context)

                // By the time this returns, the rows it read are already marked in progress,
                // before any network call is made.
                val requestData = getSyncRequestData(notSyncedEvents) ?: return@launch

                val interceptor = HttpLoggingInterceptor()
                // Headers and bodies carry the credentials and positions, so only request lines are
                // logged.
                interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
                val client = OkHttpClient.Builder().addInterceptor(interceptor).build()

                val api = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(MoshiConverterFactory.create())
                    .addCallAdapterFactory(
                        RxJava2CallAdapterFactory.createWithScheduler(
                            Schedulers.io()
                        )
                    )
                    .build().create(FleetLightApi::class.java)

                // The list can be empty when every row was left out; the callback then reports
                // true and no request is sent.
                if (requestData.isNotEmpty()) {
                    synchronizeData(context, api, myLoginDetails.email, myLoginDetails.password, myLoginDetails.tenant, requestData, dataSynchronized)
                    return@launch
                }

                dataSynchronized(true)
            }
        }

        /**
         * The call runs on the io scheduler and both handlers run there too. They update every
         * in-progress row, not only the rows in this body. On failure the rows go back to not
         * synchronized, so the next synchronize sends them again.
         */
        internal fun synchronizeData(context: Context?, api: FleetLightApi, email: String, password: String, tenant: String, body: List<FleetLightRequestEvent>, dataSynchronized: (Boolean) -> Unit) {
            Logging.logEvent("\n synchronizeData: " + body)
            // The auth token is built from email and password, and the tenant is sent as a
            // separate argument.
            api.syncLocations(Helpers.getAuthToken(email, password), tenant, body)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { }
                .doOnTerminate { }
                .subscribe({ response ->
                    Logging.logEvent("\n synchronizeData Response: " + response.toString())
                    database?.updateAllSyncState(FleetLightSyncState.InProgress.value, FleetLightSyncState.Synchronized.value)
                    dataSynchronized(true)
                }) { exception: Throwable? ->
                    Logging.logEvent("\n synchronizeData Response: " + exception.toString())
                    FirebaseHelper.trackHTTPError("FleetLightEventsHelper.synchronizeData: " + exception)
                    database?.updateAllSyncState(FleetLightSyncState.InProgress.value, FleetLightSyncState.NotSynchronized.value)
                    dataSynchronized(false)
                }
        }

        /**
         * Deletes rows one at a time by id and skips any row whose id is null. The stored guid is
         * not touched, so a running session goes on adding rows. onCompleted runs even when the
         * database is null.
         */
        fun clearTimeline(onCompleted: () -> Unit) {
            GlobalScope.launch {
                val allEvents = database?.getAll()

                if (allEvents != null) {
                    for (event in allEvents) {
                        val id = event.id

                        if (id != null) {
                            database?.delete(id)
                        }
                    }
                }

                onCompleted()
            }
        }
    }
}
