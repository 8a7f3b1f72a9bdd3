/*
 * Handles a successful message request by recording the emitted model's id against the message's
 * guid as synced; the lambda given to updateMessageSynced broadcasts a timeline change and then
 * reports true to messageSynchronized.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageModel

import io.reactivex.functions.Consumer

internal class SOSEventsHelperSyncMessageSuccess(
    private val message: SOSMessageFormat,
    private val onMessageUpdate: (guid: String, id: Long) -> Unit,
    private val context: Context,
    private val messageSynchronized: (result: Boolean) -> Unit
) :
    Consumer<SOSMessageModel> {

    /**
     * Update message synced and broadcast success status
     */
    override fun accept(t: SOSMessageModel) {
        // The id comes from the emitted SOSMessageModel, whereas the error handlers pass 0L and
        // false.
        SOSEventsHelper.updateMessageSynced(message.guid, t.id,
            true,
            onMessageUpdate
        ) {
            // Notify listeners that the SOS timeline changed
            val messageIntent = Intent("SOS_Timeline_changed")
            // A local broadcast reaches only receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent)
            messageSynchronized(true)
        }
    }
}
