/*
 * When run, stores the captured string as the view model's map tooltip data value.
 */
package ch.jallevik.alpinepro.ui.activities

internal class GetFeatureInfoRunnable(private val webAppInterface: GISMapActivity.WebAppInterface, private val value: String) : Runnable {
    override fun run() {
        webAppInterface.viewModel.mapTooltipData.value = value
    }
}
