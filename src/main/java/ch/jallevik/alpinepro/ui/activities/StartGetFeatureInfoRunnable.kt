/*
 * When run, sets the view model's map tooltip flag to true.
 */
package ch.jallevik.alpinepro.ui.activities

internal class StartGetFeatureInfoRunnable(private val webAppInterface: GISMapActivity.WebAppInterface) : Runnable {
    override fun run() {
        webAppInterface.viewModel.mapShowTooltip.value = true
    }
}
