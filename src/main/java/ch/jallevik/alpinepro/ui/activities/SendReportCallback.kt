/*
 * On a true result, stores the current message format and user location through
 * SOSEventsHelper.addMessage, then closes the activity once that finishes. A false result does
 * nothing.
 */
package ch.jallevik.alpinepro.ui.activities

import ch.jallevik.alpinepro.utils.SOSEventsHelper

internal class SendReportCallback(
    private val activity: SOSMessageActivity
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (result) {
            SOSEventsHelper.addMessage(
                activity,
                activity.viewModel.messageFormat.value,
                activity.viewModel.userLocation.value,
                0,
                true
            ) {
                activity.closeActivity()
            }
        }
    }
}
