/*
 * Sends an SOS message. It first checks that every required entry has a value and shows a snackbar
 * if one is missing. If all are filled, it marks sending and starts SOSEventsHelper.synchronize
 * with three callbacks: one for the data result, one for id changes and one for the message
 * result. The two result callbacks share two local state flags, so the final report is made only
 * once both results are in.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View
import android.widget.ScrollView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import com.google.android.material.snackbar.Snackbar

internal class SendMessageClickListener(
    private val activity: SOSMessageActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        var hasRequiredProperties = true
        val messageFormat = activity.viewModel.messageFormat.value
        if (messageFormat?.groups != null) {
            for (group in messageFormat.groups) {
                for (entry in group.entries) {
                    if (entry.isRequired) {
                        val value = entry.value
                        if (value == null || value.isEmpty()) {
                            // The loop does not stop here, and one empty required entry is enough
                            // to block sending.
                            hasRequiredProperties = false
                        }
                    }
                }
            }
        }
        if (!hasRequiredProperties) {
            Snackbar.make(
                activity.findViewById<ScrollView>(R.id.sos_message_layout),
                activity.resources.getString(R.string.sos_message_error_required_fields),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }
        activity.viewModel.isSendingMessage.value = true
        // Sync states: 0 = pending, 1 = succeeded, 2 = failed
        var dataResult = 0
        var messageResult = 0
        SOSEventsHelper.synchronize(
            activity.applicationContext,
            { success ->
                dataResult = if (success) 1 else 2
                // Only the second result to arrive calls sendReport; the first one just records
                // its state. For example, if data succeeds and the message fails later, the
                // message callback sees dataResult 1 and success false, so it calls
                // sendReport(false).
                if (messageResult != 0) {
                    if (success) activity.sendReport(messageResult == 1)
                    else activity.sendReport(false)
                }
            },
            { oldId, newId ->
                val messageFormat = activity.viewModel.messageFormat.value
                if (oldId == messageFormat?.guid) {
                    // The server gave a new id to the format being edited, so it adopts it, and
                    // its files are up, as the stored copies'; a failed send (id 0) changes neither.
                    val format = activity.viewModel.messageFormat.value
                    if (newId != 0L) {
                        format?.guid = newId.toString()
                        format?.attachments?.forEach { it.isSynced = true }
                    }
                }
            },
            { success ->
                messageResult = if (success) 1 else 2
                // Same rule as the data callback, so sendReport gets true only when both results
                // were successes.
                if (dataResult != 0) {
                    if (success) activity.sendReport(dataResult == 1)
                    else activity.sendReport(false)
                }
            }
        )
    }
}
