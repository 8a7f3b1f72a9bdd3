/*
 * Handles a failed update-message request by marking the message's guid as not synced, with id 0,
 * via updateMessageSynced; the lambda given to that call tracks the HTTP error under its own label
 * and reports false.
 */
package ch.jallevik.alpinepro.utils

import ch.jallevik.alpinepro.models.SOSMessageFormat

import io.reactivex.functions.Consumer

internal class SOSEventsHelperSyncMessageUpdateError(
    private val message: SOSMessageFormat,
    private val onMessageUpdate: (guid: String, id: Long) -> Unit,
    private val messageSynchronized: (result: Boolean) -> Unit
) :
    Consumer<Throwable> {

    /**
     * Update message synced and report error status
     */
    override fun accept(t: Throwable) {
        SOSEventsHelper.updateMessageSynced(message.guid, 0L,
            false,
            onMessageUpdate
        ) {
            FirebaseHelper.trackHTTPError("SOSEventsHelper.syncMessage.updateMessage: $t")
            messageSynchronized(false)
        }
    }
}
