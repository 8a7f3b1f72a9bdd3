/*
 * Records SOS patrol, emergency, location and message events in a local database and turns the
 * unsynced ones into upload requests. All behaviour lives in the companion object. The action
 * methods check the Context and the shared DAO, build SOSEvent values and pass the writes to
 * package-level functions on GlobalScope coroutines. One private SharedPreferences file holds the
 * active patrol and emergency guids, the tracking settings, and the JSON form of the message
 * format and translations; getTrackingState reads its state from the two guids. getSyncRequestData
 * folds unsynced rows into patrol parts and messages and marks them InProgress, and
 * synchronizeData and syncMessage send the results through SOSApi on the RxJava io scheduler.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.location.Location

import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSLocation
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageFormatGroup
import ch.jallevik.alpinepro.models.SOSMessageTranslationFormat
import ch.jallevik.alpinepro.models.SOSRequestData
import ch.jallevik.alpinepro.models.SOSRequestEmergencyEvent
import ch.jallevik.alpinepro.models.SOSRequestEvents
import ch.jallevik.alpinepro.models.SOSRequestLocation
import ch.jallevik.alpinepro.models.SOSRequestPatrolEvent
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDBEvent
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.models.database.SOSEventsDao
import ch.jallevik.alpinepro.network.SOSApi

import com.google.android.gms.maps.model.LatLng
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SOSEventsHelper {

    companion object {

        /**
         * Shared DAO used by every database path; it stays null until initializeDB gets a non-null
         * Context. While it is null the start/end, addMessage, addLocation and synchronize entry
         * points return early, and updateMessageSynced calls onCompleted straight away.
         */
        internal var sosDatabase: SOSEventsDao? = null
        /**
         * Name of the private SharedPreferences file; every getter and setter below reads or
         * writes its keys in this one file.
         */
        private const val ShPrefSOSFolderKey = "alpine_pro_sos"
        private const val ShPrefSOSPatrolGuidKey = "sos_tracking_patrol_guid"
        private const val ShPrefSOSEmergencyGuidKey = "sos_tracking_emergency_guid"
        private const val ShPrefSOSTrackLocationsIntervalKey = "sos_tracking_locations_interval"
        private const val ShPrefSOSTrackSyncIntervalKey = "sos_tracking_sync_interval"
        private const val ShPrefSOSTrackOnlyAccurateKey = "sos_tracking_only_accurate_locations"
        private const val ShPrefSOSTrackAccuracyKey = "sos_tracking_accuracy"

        private const val ShPrefSOSMessageFormatKey = "sos_message_format"
        private const val ShPrefSOSMessageTranslationsKey = "sos_message_translations"

        /**
         * Values returned by getTrackingState, derived only from which of the two stored guids are
         * non-empty.
         */
        const val TrackingStateNone = 0
        const val TrackingStatePatrolling = 1
        const val TrackingStateEmergency = 2


        // region Helpers

        fun initializeDB(context: Context?) {

            // A null Context leaves any DAO already set in place; a null instance from getInstance
            // sets sosDatabase back to null.
            if (context != null) {
                val dbInstance = SOSDatabase.getInstance(context)
                sosDatabase = dbInstance?.sosEventsDataDao()
            }
        }

        /**
         * Returns null while no DAO is set; otherwise it returns whatever the DAO's getAll yields.
         */
        fun getAllSOSEvents() = sosDatabase?.getAll()

        // endregion


        // region Actions

        fun startPatrolEvent(context: Context?, onCompleted: () -> Unit) {

            if (context == null || sosDatabase == null) {
                return
            }

            Logging.logEvent("\nSTART PATROL EVENT")
            // Each patrol gets a new random guid; the start event carries the current time, no
            // location and no message.
            val guid = UUID.randomUUID().toString()

            val patrolEvent = SOSEvent(System.currentTimeMillis(), null, /* message */null)

            // The write and the onCompleted handoff run in runStartPatrolEvent on a coroutine, so
            // this method returns before the event is stored.
            GlobalScope.launch {

                runStartPatrolEvent(guid, patrolEvent, context, onCompleted)
            }
        }

        fun endPatrolEvent(context: Context?, onCompleted: () -> Unit) {

            if (context == null || sosDatabase == null) {
                return
            }

            Logging.logEvent("\nEND PATROL EVENT")

            // Ending reuses the stored patrol guid; when none is stored, getPatrolGuid yields ""
            // and that empty guid is passed on.
            val guid = getPatrolGuid(context)
            val patrolEvent = SOSEvent(System.currentTimeMillis(), null, /* message */null)

            GlobalScope.launch {

                // The qualified name selects the package-level function with the same name, not
                // this two-argument companion method.
                ch.jallevik.alpinepro.utils.endPatrolEvent(guid, patrolEvent, context, onCompleted)
            }
        }

        fun startEmergencyEvent(context: Context?, onCompleted: () -> Unit) {

            if (context == null || sosDatabase == null) {
                return
            }

            Logging.logEvent("\nSTART EMERGENCY EVENT")
            // A new random guid for every emergency, independent of the patrol guid stored in
            // preferences.
            val guid = UUID.randomUUID().toString()

            val emergencyEvent = SOSEvent(System.currentTimeMillis(), null, /* message */null)

            GlobalScope.launch {

                ch.jallevik.alpinepro.utils.startEmergencyEvent(guid, emergencyEvent, context, onCompleted)
            }
        }

        fun endEmergencyEvent(context: Context?, onCompleted: () -> Unit) {

            if (context == null || sosDatabase == null) {
                return
            }

            Logging.logEvent("\nEND EMERGENCY EVENT")

            // As with the patrol, the guid comes from preferences and is "" when no emergency is
            // active.
            val guid = getEmergencyGuid(context)
            val emergencyEvent = SOSEvent(System.currentTimeMillis(), null, /* message */null)

            GlobalScope.launch {

                ch.jallevik.alpinepro.utils.endEmergencyEvent(guid, emergencyEvent, context, onCompleted)
            }
        }

        /**
         * Writes a StartEmergency row and an EndEmergency row that share one new guid and one
         * timestamp, so a message can refer to an emergency that is already closed. The writes run
         * on the caller's thread. getSyncRequestData pairs events by the order of the rows it
         * receives, so the start row is inserted first.
         */
        internal fun createEmergencyForNewMessage(
            context: Context?,
            timestamp: Long,
            onCompleted: (String) -> Unit
        ) {

            val guid = UUID.randomUUID().toString()

            sosDatabase?.insert(
                SOSDBEvent(
                null,
                guid,
                SOSEventType.StartEmergency.value,
                SOSSyncState.NotSynchronized.value,
                SOSEvent(timestamp, null, null))
            )

            sosDatabase?.insert(
                SOSDBEvent(
                    null,
                    guid,
                    SOSEventType.EndEmergency.value,
                    SOSSyncState.NotSynchronized.value,
                    SOSEvent(timestamp, null, null))
            )

            // onCompleted gets the new emergency guid. It is called even when sosDatabase is null
            // and nothing was written.
            onCompleted(guid)
        }

        /**
         * Writes StartPatrol, StartEmergency, EndEmergency and EndPatrol with the same timestamp,
         * in that order. When getSyncRequestData walks these four rows in sequence, they form one
         * patrol part holding a closed emergency, with start and end equal.
         */
        internal fun createPatrolAndEmergencyForNewMessage(
            context: Context?,
            timestamp: Long,
            onCompleted: (String) -> Unit
        ) {

            val emergencyGuid = UUID.randomUUID().toString()
            val patrolGuid = UUID.randomUUID().toString()

            sosDatabase?.insert(
                SOSDBEvent(
                    null,
                    patrolGuid,
                    SOSEventType.StartPatrol.value,
                    SOSSyncState.NotSynchronized.value,
                    SOSEvent(timestamp, null, null)
                )
            )

            sosDatabase?.insert(
                SOSDBEvent(
                    null,
                    emergencyGuid,
                    SOSEventType.StartEmergency.value,
                    SOSSyncState.NotSynchronized.value,
                    SOSEvent(timestamp, null, null)
                )
            )

            sosDatabase?.insert(
                SOSDBEvent(
                    null,
                    emergencyGuid,
                    SOSEventType.EndEmergency.value,
                    SOSSyncState.NotSynchronized.value,
                    SOSEvent(timestamp, null, null)
                )
            )

            sosDatabase?.insert(
                SOSDBEvent(
                    null,
                    patrolGuid,
                    SOSEventType.EndPatrol.value,
                    SOSSyncState.NotSynchronized.value,
                    SOSEvent(timestamp, null, null)
                )
            )

            // Only the emergency guid goes back to the caller; the patrol guid is not kept in
            // preferences or anywhere else here.
            onCompleted(emergencyGuid)
        }

        internal fun addMessageToDB(
            context: Context?,
            sosData: List<SOSDBEvent>?,
            message: SOSMessageFormat?,
            location: LatLng?,
            emergencyGuid: String?,
            timestamp: Long?,
            locked: Boolean,
            onCompleted: () -> Unit
        ) {

            // A null message also counts as new: it gets a random guid, and a Message row is
            // stored whose event holds no message.
            val isNew =  message?.guid.isNullOrEmpty()
            val guid = if (isNew) UUID.randomUUID().toString() else message?.guid ?: ""
            message?.guid = guid

            // An explicit emergencyGuid wins; otherwise the active one from preferences is used,
            // which is "" outside an emergency.
            message?.emergencyGuid = emergencyGuid ?: getEmergencyGuid(context)

            message?.locked = locked

            // id stays null for a new message. id and event also stay null when no row in sosData
            // matches the guid, and then the row written below carries no event data.
            var id: Long? = null
            var event: SOSEvent? = null

            if (isNew) { // create new message

                var msgLocation: SOSLocation? = null
                if (location != null) {

                    // Only latitude, longitude and time are known for a message position;
                    // altitude, bearing, speed and accuracy stay null.
                    msgLocation = SOSLocation(
                        location.latitude,
                        location.longitude,
                        timestamp ?: System.currentTimeMillis(),
                        null,
                        null,
                        null,
                        null
                    )

                    message?.location = location
                }

                // A missing timestamp falls back to the current time, for both the event and its
                // location.
                event = SOSEvent(timestamp ?: System.currentTimeMillis(), msgLocation, message)
            }
            else { // update message

                // Every row is checked. If several rows share the guid, the id and event of the
                // last match are kept.
                sosData?.forEach {

                    if (it.guid == guid) {

                        id = it.id
                        event = it.eventData
                        // An emergency guid already stored on the message wins over the one just
                        // assigned, so an edited message stays tied to its first emergency.
                        if (event?.message?.emergencyGuid != null && message != null) {
                            message.emergencyGuid = event?.message?.emergencyGuid ?: ""
                        }
                        // The edited message replaces the old one inside the existing event
                        // object, so the event timestamp is kept.
                        event?.message = message

                        // The stored location is replaced when its latitude or longitude differs
                        // from it.
                        if (location != null &&
                            (!(location.latitude == event?.location?.latitude) ||
                            !(location.longitude == event?.location?.longitude))) {

                            // The new location takes the given timestamp, or the current time, and
                            // not the old location's time.
                            event?.location = SOSLocation(
                                location.latitude,
                                location.longitude,
                                timestamp ?: System.currentTimeMillis(),
                                null,
                                null,
                                null,
                                null)

                            event?.message?.location = location
                        }
                    }
                }
            }

            // Message rows are always written as NotSynchronized, so an edit puts the message back
            // in the upload queue.
            sosDatabase?.insert(
                SOSDBEvent(
                    id,
                    guid,
                    SOSEventType.Message.value,
                    SOSSyncState.NotSynchronized.value,
                    event
                )
            )

            onCompleted()
        }

        fun addMessage(
            context: Context?,
            message: SOSMessageFormat?,
            location: LatLng?,
            timestamp: Long,
            locked: Boolean,
            onCompleted: () -> Unit) {

            if (context == null || sosDatabase == null) {
                return
            }

            GlobalScope.launch {

                // The package-level addMessage takes the timestamp first, unlike this method.
                ch.jallevik.alpinepro.utils.addMessage(timestamp, context, message, location, locked, onCompleted)
            }
        }

        fun addLocation(context: Context?, location: Location, onCompleted: () -> Unit) {

            if (context == null || sosDatabase == null) {
                return
            }

            Logging.logEvent("\nADD LOCATION EVENT")

            // Both guids are read on the caller's thread before the coroutine starts.
            val patrolGuid = getPatrolGuid(context)
            val emergencyGuid = getEmergencyGuid(context)

            // Locations are dropped when no patrol is active; an empty emergency guid only means
            // plain patrolling.
            if (patrolGuid.isEmpty()) {
                return
            }

            val locationMessage = SOSLocation(
                location.latitude,
                location.longitude,
                location.time,
                location.altitude,
                location.bearing,
                location.speed,
                location.accuracy
            )

            // The event time is the moment of recording, while the SOSLocation keeps the fix time
            // from location.time.
            val locationEvent = SOSEvent(System.currentTimeMillis(), locationMessage, null)

            GlobalScope.launch {

                // Only the emergency guid is passed on; the patrol guid serves just as the gate
                // above.
                ch.jallevik.alpinepro.utils.addLocation(emergencyGuid, locationEvent, onCompleted)
            }
        }

        /**
         * Example: patrol "a" and emergency "" give TrackingStatePatrolling, while patrol "" and
         * emergency "b" give TrackingStateNone, because an emergency guid counts only together
         * with a patrol guid. A null Context yields None.
         */
        fun getTrackingState(context: Context?): Int {

            val patrolGuid = getPatrolGuid(context)
            val emergencyGuid = getEmergencyGuid(context)

            return if (patrolGuid.isNotEmpty() && emergencyGuid.isNotEmpty()) {
                TrackingStateEmergency
            } else if (patrolGuid.isNotEmpty()) {
                TrackingStatePatrolling
            } else {
                TrackingStateNone
            }
        }

        /**
         * Returns "" both for a null Context and for a missing key, so callers test with isEmpty.
         */
        private fun getPatrolGuid(context: Context?): String {
            if (context == null) return ""
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            return sharedPref?.getString(ShPrefSOSPatrolGuidKey, "") ?: ""
        }

        /**
         * A null value, per SharedPreferences.Editor, removes the key, after which getPatrolGuid
         * returns "". apply updates the in-memory value at once and writes to disk in the
         * background.
         */
        internal fun setPatrolGuid(context: Context?, value: String?) {
            if (context == null) return
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            sharedPref?.edit()?.putString(ShPrefSOSPatrolGuidKey, value)?.apply()
        }

        /**
         * Same contract as getPatrolGuid, for the emergency key.
         */
        fun getEmergencyGuid(context: Context?): String {
            if (context == null) return ""
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            return sharedPref?.getString(ShPrefSOSEmergencyGuidKey, "") ?: ""
        }

        internal fun setEmergencyGuid(context: Context?, value: String?) {
            if (context == null) return
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            sharedPref?.edit()?.putString(ShPrefSOSEmergencyGuidKey, value)?.apply()
        }

        fun setTrackingOnlyWhenAccurate(context: Context?, value: Boolean) {
            if (context == null) return
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            sharedPref?.edit()?.putBoolean(ShPrefSOSTrackOnlyAccurateKey, value)?.apply()
        }

        /**
         * false for a null Context and for a missing key.
         */
        fun getTrackingOnlyWhenAccurate(context: Context?): Boolean {
            if (context == null) return false
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            return sharedPref?.getBoolean(ShPrefSOSTrackOnlyAccurateKey, false) ?: false
        }

        fun setAccuracy(context: Context?, value: Int) {
            if (context == null) return
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            sharedPref?.edit()?.putInt(ShPrefSOSTrackAccuracyKey, value)?.apply()
        }

        /**
         * 15 is returned both for a null Context and when the key was never set.
         */
        fun getAccuracy(context: Context?): Int {
            if (context == null) return 15
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            return sharedPref?.getInt(ShPrefSOSTrackAccuracyKey, 15) ?: 15
        }

        fun setTrackInterval(context: Context?, value: Int) {
            if (context == null) return
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            sharedPref?.edit()?.putInt(ShPrefSOSTrackLocationsIntervalKey, value)?.apply()
        }

        /**
         * Default of 10, used the same way as the accuracy default.
         */
        fun getTrackInterval(context: Context?): Int {
            if (context == null) return 10
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            return sharedPref?.getInt(ShPrefSOSTrackLocationsIntervalKey, 10) ?: 10
        }

        fun setSyncInterval(context: Context?, value: Int) {
            if (context == null) return
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            sharedPref?.edit()?.putInt(ShPrefSOSTrackSyncIntervalKey, value)?.apply()
        }

        /**
         * Default of 60, used the same way as the other interval default.
         */
        fun getSyncInterval(context: Context?): Int {
            if (context == null) return 60
            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            return sharedPref?.getInt(ShPrefSOSTrackSyncIntervalKey, 60) ?: 60
        }

        /**
         * A null format or Context leaves the stored JSON untouched. The value is written with a
         * plain Moshi instance built on each call.
         */
        fun storeMessageFormat(context: Context?, format: SOSMessageFormat?) {

            if (context == null || format == null) {
                return
            }

            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            val type = SOSMessageFormat::class.java
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(type)
            sharedPref?.edit()?.putString(ShPrefSOSMessageFormatKey, jsonAdapter.toJson(format))
                ?.apply()
        }

        @Throws(IOException::class)
        fun getMessageFormat(context: Context?): SOSMessageFormat? {

            if (context == null) {
                return null
            }

            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            // A missing key reads as "", which the check below turns into a null result.
            val json = sharedPref?.getString(ShPrefSOSMessageFormatKey, "")

            val type = SOSMessageFormat::class.java
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(type)

            // Malformed stored JSON makes fromJson throw, which the @Throws declaration passes on
            // to the caller.
            return if (!json.isNullOrEmpty()) jsonAdapter.fromJson(json) else null
        }

        /**
         * Same storage pattern as storeMessageFormat, under the translations key.
         */
        fun storeMessageTranslations(context: Context?, format: SOSMessageTranslationFormat?) {

            if (context == null || format == null) {
                return
            }

            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            val type = SOSMessageTranslationFormat::class.java
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(type)
            sharedPref?.edit()?.putString(ShPrefSOSMessageTranslationsKey, jsonAdapter.toJson(format))
                ?.apply()
        }

        @Throws(IOException::class)
        fun getMessageTranslations(context: Context?): SOSMessageTranslationFormat? {

            if (context == null) {
                return null
            }

            val sharedPref = context.getSharedPreferences(ShPrefSOSFolderKey, Context.MODE_PRIVATE)
            val json = sharedPref?.getString(ShPrefSOSMessageTranslationsKey, "")

            val type = SOSMessageTranslationFormat::class.java
            val moshi = Moshi.Builder().build()
            val jsonAdapter = moshi.adapter(type)

            // Empty or missing JSON gives null; a parse failure is thrown as with
            // getMessageFormat.
            return if (!json.isNullOrEmpty()) jsonAdapter.fromJson(json) else null
        }

        /**
         * newGuid is a Long that is paired with the old string guid in onMessageUpdate. Without a
         * DAO, only onCompleted runs, on the caller's thread.
         */
        internal fun updateMessageSynced(
            oldGuid: String,
            newGuid: Long,
            isSynced: Boolean,
            onMessageUpdate: (oldGuid: String, newGuid: Long) -> Unit,
            onCompleted: () -> Unit) {

            if (sosDatabase == null) {
                onCompleted()
                return
            }

            GlobalScope.launch {

                updateMessageSyncedJob(oldGuid, newGuid, isSynced, onMessageUpdate, onCompleted)
            }
        }

        /**
         * Walks the rows in the order given and groups them into SOSRequestEvents parts.
         * StartPatrol opens a part, Patrol and Emergency rows add locations to it, StartEmergency
         * attaches an emergency, and EndPatrol closes it. Message rows are collected separately,
         * whether or not a patrol is open. Returns null only for an empty list.
         */
        internal fun getSyncRequestData(notSyncedData: List<SOSDBEvent>): SOSRequestData? {

            if (notSyncedData.isEmpty()) {
                return null
            }

            Logging.logEvent("Request Data Start: ")

            // Set by any NotSynchronized or InProgress row and cleared only at EndPatrol. An
            // unsynced row between two patrols therefore also marks the part that follows.
            var isPatrolPartSync = false

            val requestData = SOSRequestData(mutableListOf(), mutableListOf())

            var patrolPart: SOSRequestEvents? = null
            var patrolEvent: SOSRequestPatrolEvent? = null
            var emergencyEvent: SOSRequestEmergencyEvent? = null

            notSyncedData.forEach {

                val eventData = it.eventData

                // This test runs before the type switch, so the EndPatrol row's own state counts
                // for the part it closes.
                if (it.syncState == SOSSyncState.NotSynchronized.value ||
                    it.syncState == SOSSyncState.InProgress.value) {

                    isPatrolPartSync = true
                }

                when (it.type) {

                    SOSEventType.StartPatrol.value -> {

                        // The end timestamp stays null until an EndPatrol row arrives.
                        patrolEvent = SOSRequestPatrolEvent(it.guid, eventData?.timestamp, null)
                        val locations = mutableListOf<SOSRequestLocation>()
                        patrolPart = SOSRequestEvents(patrolEvent, null, locations)
                    }
                    SOSEventType.EndPatrol.value -> {

                        // patrolEvent is the same object held by patrolPart, so setting it here
                        // changes the part that gets sent.
                        patrolEvent?.endTimestamp = eventData?.timestamp

                        // Example: StartPatrol (synced), one Patrol location (NotSynchronized),
                        // EndPatrol (synced) sends the part with its one location, while three
                        // synced rows send nothing. Locations are added whatever their own state,
                        // so a part that is sent carries all of its locations.
                        if (patrolPart != null && isPatrolPartSync) {
                            requestData.events?.add(patrolPart!!)
                        }

                        patrolPart = null
                        patrolEvent = null
                        emergencyEvent = null

                        isPatrolPartSync = false
                    }
                    SOSEventType.Patrol.value -> {

                        Logging.logEvent("\nLocation not synced")

                        // A location is kept only while a part is open; outside a patrol,
                        // patrolPart is null and the point is dropped.
                        eventData?.location?.let { location ->

                            patrolPart?.locations?.add(
                                SOSRequestLocation(
                                    location.latitude,
                                    location.longitude,
                                    location.timestamp,
                                    location.altitude,
                                    location.bearing,
                                    location.speed,
                                    location.accuracy,
                                    false
                                )
                            )
                        }
                    }
                    SOSEventType.StartEmergency.value -> {

                        // A second emergency in the same open part sends the current part as it is
                        // and opens a new part with the same patrol guid and start time and an
                        // empty location list. Example: StartPatrol P, StartEmergency E1,
                        // EndEmergency, StartEmergency E2 gives one part (P, E1) and one open part
                        // (P, E2). A later EndPatrol sets the end only on the new part's patrol
                        // event.
                        if (emergencyEvent != null) {
                            requestData.events?.add(patrolPart!!)

                            patrolEvent = SOSRequestPatrolEvent(
                                patrolPart?.patrolEvent?.guid ?: "",
                                patrolPart?.patrolEvent?.startTimestamp ?: 0,
                                null)

                            val locations = mutableListOf<SOSRequestLocation>()
                            patrolPart = SOSRequestEvents(patrolEvent, null, locations)
                        }

                        // The emergency is attached to the current part; if no patrol is open,
                        // patrolPart is null and the emergency reaches no part, nor is it kept.
                        emergencyEvent = if (patrolPart != null) SOSRequestEmergencyEvent(it.guid, eventData?.timestamp, null) else null
                        patrolPart?.emergencyEvent = emergencyEvent
                    }
                    SOSEventType.EndEmergency.value -> {

                        // With no open emergency this does nothing. emergencyEvent is not cleared
                        // here, so a later StartEmergency in the same part takes the splitting
                        // path above.
                        emergencyEvent?.endTimestamp = eventData?.timestamp
                    }
                    SOSEventType.Emergency.value -> {

                            Logging.logEvent("\nLocation not synced. Emergency")

                            // Same as Patrol rows, except the last flag is true to mark the point
                            // as taken during an emergency.
                            eventData?.location?.let { location ->

                                patrolPart?.locations?.add(
                                    SOSRequestLocation(
                                        location.latitude,
                                        location.longitude,
                                        location.timestamp,
                                        location.altitude,
                                        location.bearing,
                                        location.speed,
                                        location.accuracy,
                                        true
                                    )
                                )
                            }
                    }
                    SOSEventType.Message.value -> {

                        // Messages are collected from every row of this type, whatever the patrol
                        // state; rows without a message are skipped.
                        if (eventData != null) {
                            eventData.message?.let {
                                requestData.messages?.add(it)
                            }
                        }
                    }
                }
            }

            Logging.logEvent("updateAllSyncState: ")
            // Every NotSynchronized row read for the request is switched to InProgress once the
            // request is built; a row stored since then has a higher id and waits for the next
            // request. Because InProgress still counts as unsynced above, these rows are sent again
            // on the next call until they are marked synced.
            sosDatabase?.updateSyncStateUpTo(SOSSyncState.NotSynchronized.value, SOSSyncState.InProgress.value, notSyncedData.maxOf { it.id ?: 0 })

            // A part still open at the end of the list, such as a running patrol, is sent with a
            // null end timestamp.
            if (patrolPart != null && isPatrolPartSync) {
                requestData.events?.add(patrolPart!!)
            }

            Logging.logEvent("Request Data: ${requestData.toString()}")

            return requestData
        }

        fun synchronize(
            context: Context?,
            dataSynchronized: (isSynced: Boolean) -> Unit,
            onMessageUpdate: (oldGuid: String, newGuid: Long) -> Unit,
            messageSynchronized: (isSynced: Boolean) -> Unit
        ) {

            // Without a Context or DAO, none of the three callbacks is called.
            if (context == null || sosDatabase == null) {
                return
            }

            GlobalScope.launch {

                runSynchronize(context, dataSynchronized, onMessageUpdate, messageSynchronized)
            }
        }

        internal fun synchronizeData(
            context: Context?,
            api: SOSApi,
            email: String,
            password: String,
            tenant: String,
            body: List<SOSRequestEvents>,
            dataSynchronized: (isSynced: Boolean) -> Unit
        ) {

            // Each call builds an auth token from email and password and sends the parts in one
            // syncLocations request.
            Logging.logEvent("\n synchronizeData: $body")

            api.syncLocations(
                Helpers.getAuthToken(email, password),
                tenant,
                body)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(SOSEventsHelperSynchronizeDataSubscribe)
                .doOnTerminate(SOSEventsHelperSynchronizeDataComplete)
                .subscribe(
                    SOSEventsHelperSynchronizeDataSuccess(dataSynchronized, context!!),
                    SOSEventsHelperSynchronizeDataError(dataSynchronized, context)
                )
        }

        internal fun syncMessage(
            context: Context?,
            api: SOSApi,
            email: String,
            password: String,
            tenant: String,
            message: SOSMessageFormat,
            onMessageUpdate: (oldGuid: String, newGuid: Long) -> Unit,
            messageSynchronized: (isSynced: Boolean) -> Unit
        ) {

            var files: MutableList<MultipartBody.Part>? = null

            var isAttachmentSync = false

            // Only attachments not yet synced are uploaded, each as a form part named "file" with
            // its file path as the file name.
            message.attachments?.forEach {

                if (!it.isSynced) {

                    val reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), File(it.filepath))
                    val part = MultipartBody.Part.createFormData("file", it.filepath, reqFile)
                    if (files == null) {
                        files = mutableListOf()
                    }
                    files!!.add(part)

                    isAttachmentSync = true
                }
            }

            if (!isAttachmentSync) {
                files = null
            }

            // guids containing "-" are local ones, the message is not yet known to the server
            if (message.guid.isNullOrEmpty() || message.guid.contains("-")) {

                // A new message sends the JSON of its groups, its emergency guid and its
                // coordinates as text parts. Without a location, the latitude and longitude parts
                // hold the text "null", because toString on a null value gives that string.
                api.createMessage(
                    Helpers.getAuthToken(email, password),
                    tenant,
                    files,
                    RequestBody.create(MediaType.parse("multipart/form-data"), getMessageDetails(message)),
                    RequestBody.create(MediaType.parse("multipart/form-data"), message.emergencyGuid),
                    RequestBody.create(MediaType.parse("multipart/form-data"), message.location?.latitude.toString()),
                    RequestBody.create(MediaType.parse("multipart/form-data"), message.location?.longitude.toString()))
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(SOSEventsHelperSyncMessageSubscribe)
                    .doOnTerminate(SOSEventsHelperSyncMessageComplete)
                    .subscribe(
                        SOSEventsHelperSyncMessageSuccess(message, onMessageUpdate, context!!, messageSynchronized),
                        SOSEventsHelperSyncMessageError(message, onMessageUpdate, messageSynchronized)
                    )
            }
            else {

                // An update addresses the message by its server guid in the call and sends no
                // emergency guid.
                api.updateMessage(
                    Helpers.getAuthToken(email, password),
                    tenant,
                    message.guid,
                    files,
                    RequestBody.create(MediaType.parse("multipart/form-data"), getMessageDetails(message)),
                    RequestBody.create(MediaType.parse("multipart/form-data"), message.location?.latitude.toString()),
                    RequestBody.create(MediaType.parse("multipart/form-data"), message.location?.longitude.toString()))
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(SOSEventsHelperSyncMessageUpdateSubscribe)
                    .doOnTerminate(SOSEventsHelperSyncMessageUpdateComplete)
                    .subscribe(
                        SOSEventsHelperSyncMessageUpdateSuccess(message, onMessageUpdate, context!!, messageSynchronized),
                        SOSEventsHelperSyncMessageUpdateError(message, onMessageUpdate, messageSynchronized)
                    )
            }
        }

        /**
         * Unlike the other actions, this does not check sosDatabase before launching the
         * coroutine.
         */
        fun clearTimeline(onCompleted: () -> Unit) {

            GlobalScope.launch {

                ch.jallevik.alpinepro.utils.clearTimeline(onCompleted)
            }
        }

        /**
         * Only the groups list is serialised, through a parameterised List adapter, to fill the
         * details part of create and update requests.
         */
        private fun getMessageDetails(message: SOSMessageFormat): String {

            val moshi = Moshi.Builder().build()
            val listType = Types.newParameterizedType(List::class.java, SOSMessageFormatGroup::class.java)
            val adapter: JsonAdapter<List<SOSMessageFormatGroup>> = moshi.adapter(listType)
            return adapter.toJson(message.groups)
        }

        // endregion
    }

    /**
     * guid and eventType are fixed at construction, while the start and end times can be changed
     * afterwards.
     */
    internal class EventTimeline(
        val guid: String,
        val eventType: SOSEventType,
        var startTime: Long,
        var endTime: Long
    )
}
