/*
 * Marks the message as saved on the UI thread, then calls onCompleted right away without waiting
 * for that update.
 */
package ch.jallevik.alpinepro.ui.activities

internal class SaveMessageCompletion(
    private val activity: SOSMessageActivity,
    private val onCompleted: () -> Unit
) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.viewModel.isMessageSaved.value = true
        }
        onCompleted()
    }
}
