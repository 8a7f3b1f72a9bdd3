/*
 * Tracks the device location through the fused location provider and republishes each fix as a
 * local broadcast, handing accepted fixes to the SOS and fleet event helpers. Bound clients reach
 * the service through LocalBinder and call requestLocationUpdates and removeLocationUpdates;
 * onCreate must run first because it builds the client, callback and request those calls use.
 * While a client is bound the service stays out of the foreground. When the last client unbinds
 * outside a configuration change and SOS or fleet tracking is active, it starts a foreground
 * notification whose Stop action comes back through onStartCommand, which removes updates and
 * stops the service. mChangingConfiguration is shared by onConfigurationChanged and the bind
 * callbacks so that an unbind caused by a configuration change is told apart from a real one.
 */
package ch.jallevik.alpinepro.services

import android.app.ActivityManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.FleetLightEventsHelper
import ch.jallevik.alpinepro.utils.NotificationsManager
import ch.jallevik.alpinepro.utils.SOSEventsHelper

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * Service which tracks the location and provides location updates. Either the service is bound to an activity, or
 * if this does not happen, a foreground notification is set, updates location and sends the broadcast.
 */
class LocationUpdatesService : Service() {

    /**
     * Set by onConfigurationChanged and cleared on each bind or rebind; onUnbind reads it and
     * skips foreground promotion while it is true.
     */
    private var mChangingConfiguration: Boolean = false

    private var mFusedLocationClient: FusedLocationProviderClient? = null

    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mLocationRequest: LocationRequest
    /**
     * Latest fix, seeded asynchronously by getLastLocation and afterwards replaced only by fixes
     * that onNewLocation accepts.
     */
    private var mLocation: Location? = null

    /**
     * Handler on the dedicated HandlerThread created in onCreate; onDestroy clears its queue and
     * quits its looper.
     */
    private lateinit var mServiceHandler: Handler

    private val mBinder = LocalBinder()

    companion object {
        // Extra keys of the broadcast sent by onNewLocation: latitude, longitude and altitude are
        // set only for accepted fixes, accuracy on every broadcast.
        val ExtraLatitudeKey by lazy { "sos_location_update_latitude" }
        val ExtraLongitudeKey by lazy { "sos_location_update_longitude" }
        val ExtraAltitudeKey by lazy { "sos_location_update_altitude" }
        val ExtraAccuracyKey by lazy { "sos_location_update_accuracy" }

        // Names are prefixed with the application's package name; the same extra is written by
        // getServiceIntent and read by onStartCommand.
        fun getStartedFromNotificationExtra(context: Context): String {
            return context.applicationInfo.packageName + ".started_from_notification"
        }

        fun getIntentFilterBroadcast(context: Context): String {
            return context.applicationInfo.packageName + ".BROADCAST"
        }

        private val Tag by lazy { LocationUpdatesService::class.java.simpleName }
        private val GeofenceNotificationChannel by lazy { "geofence_notification_channel" }
        private val GeofenceNotificationId by lazy { 1001 }
    }

    override fun onCreate() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                onNewLocation(locationResult.lastLocation)
            }
        }

        // The request is built here and rebuilt in requestLocationUpdates, so a track interval
        // changed in between is picked up.
        createLocationRequest()
        getLastLocation()

        val handlerThread = HandlerThread(Tag)
        handlerThread.start()
        mServiceHandler = Handler(handlerThread.looper)

        NotificationsManager.createNotificationChannel(applicationContext, GeofenceNotificationChannel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(Tag, "Service started")
        val startedFromNotification =
                intent?.getBooleanExtra(getStartedFromNotificationExtra(applicationContext), false)
        // The intent is null when the system recreates the sticky service, so the safe call yields
        // null and the comparison with true treats that as a normal start.
        if (startedFromNotification == true) {
            removeLocationUpdates()
            stopSelf()
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return Service.START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mChangingConfiguration = true
    }

    override fun onBind(intent: Intent): IBinder {
        Log.i(Tag, "in onBind()")
        // A bound client now holds the service, so any foreground notification from an earlier
        // unbind is removed.
        stopForeground(true)
        mChangingConfiguration = false
        return mBinder
    }

    override fun onRebind(intent: Intent) {
        Log.i(Tag, "in onRebind()")
        stopForeground(true)
        mChangingConfiguration = false
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(Tag, "Last client unbound from service")
        if (!mChangingConfiguration) {
            Log.i(Tag, "Starting foreground service")
            // SOS tracking is checked first, then fleet tracking; if both states are none the
            // service stays in the background.
            if (SOSEventsHelper.getTrackingState(applicationContext) != SOSEventsHelper.TrackingStateNone) {
                val notification = NotificationsManager.getNotification(
                        applicationContext,
                        GeofenceNotificationChannel,
                        applicationContext.getString(R.string.sos_notification_title),
                        applicationContext.getString(R.string.sos_notification_message),
                        null, null,
                        getServiceIntent(),
                        getServiceIntentText())
                startForeground(GeofenceNotificationId, notification)
            } else if (FleetLightEventsHelper.getTrackingState(applicationContext) != FleetLightEventsHelper.TrackingStateNone) {
                val notification = NotificationsManager.getNotification(
                        applicationContext,
                        GeofenceNotificationChannel,
                        applicationContext.getString(R.string.sos_notification_title),
                        applicationContext.getString(R.string.sos_notification_message),
                        null, null,
                        getServiceIntent(),
                        getServiceIntentText())
                startForeground(GeofenceNotificationId, notification)
            }
        }
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again.
        return true
    }

    override fun onDestroy() {
        mServiceHandler.removeCallbacksAndMessages(null)
        // Ends the HandlerThread started in onCreate.
        mServiceHandler.looper.quit()
    }

    fun requestLocationUpdates() {
        Log.i(Tag, "Requesting location updates")
        // Starting the service, not only binding it, keeps it running after the last client
        // unbinds so onUnbind can move it to the foreground.
        startService(Intent(applicationContext, LocationUpdatesService::class.java))
        createLocationRequest()
        try {
            // Results are delivered on the looper of the thread that calls this method.
            mFusedLocationClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
        } catch (e: SecurityException) {
            Log.e(Tag, "Lost location permission. Could not request updates. $e")
        }
    }

    fun removeLocationUpdates() {
        Log.i(Tag, "Removing location updates")
        try {
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
            // Ends the started state; the service is destroyed once no client remains bound.
            stopSelf()
        } catch (e: SecurityException) {
            Log.e(Tag, "Lost location permission. Could not remove updates. $e")
        }
    }

    private fun getLastLocation() {
        try {
            mFusedLocationClient!!.lastLocation
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful && task.result != null) {
                            mLocation = task.result
                        } else {
                            Log.w(Tag, "Failed to get location.")
                        }
                    }
        } catch (e: SecurityException) {
            Log.e(Tag, "Lost location permission.$e")
        }
    }

    private fun onNewLocation(location: Location) {
        Log.i(Tag, "onNewLocation: $location")
        var validLocation = true
        // With accurate-only tracking on, a fix is accepted only if it reports an accuracy within
        // the configured limit; e.g. with a limit of 20, a fix of 35 is rejected, and a fix
        // without accuracy is always rejected.
        if (SOSEventsHelper.getTrackingOnlyWhenAccurate(applicationContext)) {
            validLocation = if (location.hasAccuracy()) {
                location.accuracy <= SOSEventsHelper.getAccuracy(applicationContext)
            } else {
                false
            }
        }

        // A broadcast goes out for every fix; receivers can recognise a rejected fix because it
        // carries no coordinate extras.
        val intent = Intent(getIntentFilterBroadcast(applicationContext))
        if (validLocation) {
            mLocation = location
            intent.putExtra(ExtraLatitudeKey, location.latitude)
            intent.putExtra(ExtraLongitudeKey, location.longitude)
            intent.putExtra(ExtraAltitudeKey, location.altitude)
            SOSEventsHelper.addLocation(applicationContext, location) {}
            // Synchronisation is started only from the callback, after the fleet event has been
            // added.
            FleetLightEventsHelper.addEvent(applicationContext, location) {
                FleetLightEventsHelper.synchronize(applicationContext) {}
            }
        }
        // For a fix without accuracy, Location.accuracy reports 0.0.
        intent.putExtra(ExtraAccuracyKey, location.accuracy)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun getServiceIntent(): PendingIntent {
        val intent = Intent(this, LocationUpdatesService::class.java)
        intent.putExtra(getStartedFromNotificationExtra(applicationContext), true)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call and
        // refreshes its extras.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun getServiceIntentText(): String {
        return "Stop"
    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest().apply {
            // The configured track interval is multiplied by 1000 to give milliseconds; e.g. 10
            // gives 10000 ms and a fastest interval of 5000 ms.
            interval = SOSEventsHelper.getTrackInterval(applicationContext) * 1000L
            fastestInterval = interval / 2
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    @Suppress("deprecation")
    private fun serviceIsRunningInForeground(context: Context): Boolean {
        Log.i(Tag, "serviceIsRunningInForeground")
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }

    inner class LocalBinder : Binder() {
        /**
         * Returns the running service instance itself, so bound clients call its public methods
         * directly.
         */
        internal val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }
}
