/*
 * Handles a failed event upload: the error is logged and tracked, patrol and emergency events
 * still in progress go back to not synchronized, false is reported to dataSynchronized, and a
 * timeline change is broadcast.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ch.jallevik.alpinepro.models.SOSSyncState

import io.reactivex.functions.Consumer

internal class SOSEventsHelperSynchronizeDataError(
    private val dataSynchronized: (result: Boolean) -> Unit,
    private val context: Context
) :
    Consumer<Throwable> {

    /**
     * Update events states and broadcast error status
     */
    override fun accept(t: Throwable) {
        Logging.logEvent("\n synchronizeData Response: $t")
        FirebaseHelper.trackHTTPError("SOSEventsHelper.synchronizeData: $t")
        // Moves InProgress rows back to NotSynchronized, the state runStartPatrolEvent gives a
        // newly stored event; with no database this step is skipped.
        SOSEventsHelper.sosDatabase?.updatePatrolAndEmergencySyncState(SOSSyncState.InProgress.value,
            SOSSyncState.NotSynchronized.value)
        // The result callback runs before the broadcast, so the caller learns of the failure
        // first.
        dataSynchronized(false)

        // Notify listeners that the SOS timeline changed
        val messageIntent = Intent("SOS_Timeline_changed")
        LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent)
    }
}
