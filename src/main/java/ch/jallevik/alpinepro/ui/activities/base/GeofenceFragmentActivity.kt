package ch.jallevik.alpinepro.ui.activities.base

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import ch.jallevik.alpinepro.services.LocationUpdatesService

/**
 * Binds LocationUpdatesService while started. Its location broadcasts are passed to
 * onGeolocationReceived only while resumed.
 */
open class GeofenceFragmentActivity() : BaseTabActivity() {
    // variables for location updates
    private var service: LocationUpdatesService? = null

    // Tracks the bound state of the service.
    private var bound: Boolean = false

    // A receiver that will allow the communication between the background service and the activity
    private var receiver: MyReceiver = MyReceiver()

    // Monitors the state of the connection to the service.
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder: LocationUpdatesService.LocalBinder = service as LocationUpdatesService.LocalBinder

            // only request updates when no service was held before
            val restore: Boolean = this@GeofenceFragmentActivity.service == null

            this@GeofenceFragmentActivity.service = binder.service

            if (restore) {
                this@GeofenceFragmentActivity.service?.requestLocationUpdates()
            }

            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            bound = false
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The binding is released in
     * onStop.
     */
    override fun onStart() {
        super.onStart()

        // request updates again if the service is already held
        service?.requestLocationUpdates()

        // start the service and bind it to this activity; the binding is held from here on, even
        // before the connection arrives
        bound = bindService(
            Intent(
                this@GeofenceFragmentActivity,
                LocationUpdatesService::class.java
            ), mServiceConnection, Context.BIND_AUTO_CREATE
        )
    }

    override fun onResume() {
        super.onResume()

        // register local receiver for location updates
        LocalBroadcastManager.getInstance(this).registerReceiver(
            receiver,
            IntentFilter(
                LocationUpdatesService.getIntentFilterBroadcast(
                    this
                )
            )
        )
    }

    /**
     * Unregistering here pairs with registering in onResume, so a paused screen gets no location
     * callbacks.
     */
    override fun onPause() {
        // remove local receiver for location updates
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)

        super.onPause()
    }

    override fun onStop() {
        // unbindService throws for a connection that is not bound, so it runs only when the flag
        // is set.
        if (bound) {
            // unbind the service
            unbindService(mServiceConnection)
            bound = false
        }

        super.onStop()
    }

    // method to handle the service's broadcast event
    open fun onGeolocationReceived(latitude: Double, longitude: Double, altitude: Double, accuracy: Float) {}

    // a local/internal receiver for the location updates broadcast
    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras read as 0, so an incomplete broadcast reports 0 values rather than
            // failing.
            val latitude: Double = intent.getDoubleExtra(
                LocationUpdatesService.ExtraLatitudeKey,
                0.0
            )
            val longitude: Double = intent.getDoubleExtra(
                LocationUpdatesService.ExtraLongitudeKey,
                0.0
            )
            val altitude: Double = intent.getDoubleExtra(
                LocationUpdatesService.ExtraAltitudeKey,
                0.0
            )
            val accuracy: Float = intent.getFloatExtra(
                LocationUpdatesService.ExtraAccuracyKey,
                0f
            )

            this@GeofenceFragmentActivity.onGeolocationReceived(latitude, longitude, altitude, accuracy )
        }
    }
}
