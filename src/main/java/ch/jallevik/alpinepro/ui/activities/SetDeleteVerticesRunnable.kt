/*
 * Runnable that stores the given flag as the view model's deleteFeatureEnabled value when run.
 */
package ch.jallevik.alpinepro.ui.activities

internal class SetDeleteVerticesRunnable(private val webAppInterface: CollectorMapActivity.WebAppInterface, private val value: Boolean) : Runnable {
    override fun run() {
        this.webAppInterface.viewModel.deleteFeatureEnabled.value = this.value
    }
}
