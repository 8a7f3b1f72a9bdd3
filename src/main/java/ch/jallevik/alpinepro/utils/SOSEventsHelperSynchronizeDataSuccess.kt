/*
 * Handles a successful event upload: the response is logged, patrol and emergency events in
 * progress become synchronized, true goes to dataSynchronized, and listeners are told the timeline
 * changed.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ch.jallevik.alpinepro.models.SOSSyncState

import io.reactivex.functions.Consumer

import okhttp3.ResponseBody

internal class SOSEventsHelperSynchronizeDataSuccess(
    private val dataSynchronized: (result: Boolean) -> Unit,
    private val context: Context
) :
    Consumer<ResponseBody> {

    /**
     * Update events states and broadcast success status
     */
    override fun accept(t: ResponseBody) {
        Logging.logEvent("\n synchronizeData Response: $t")
        // Moves InProgress rows to Synchronized; with no database this step is skipped, yet true
        // is still reported.
        SOSEventsHelper.sosDatabase?.updatePatrolAndEmergencySyncState(SOSSyncState.InProgress.value,
            SOSSyncState.Synchronized.value)
        dataSynchronized(true)

        // Notify listeners that the SOS timeline changed
        val messageIntent = Intent("SOS_Timeline_changed")
        LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent)
    }
}
