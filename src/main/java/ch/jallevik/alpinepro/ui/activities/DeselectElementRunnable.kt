/*
 * Runnable that clears the selected attribute and returns the interaction state to SELECTING,
 * reaching the view model through the web interface.
 */
package ch.jallevik.alpinepro.ui.activities

import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class DeselectElementRunnable(private val webAppInterface: CollectorMapActivity.WebAppInterface) : Runnable {
    override fun run() {
        this.webAppInterface.viewModel.selectedAttribute.value = null
        this.webAppInterface.viewModel.interactionState.value = CMapViewModel.InteractionState.SELECTING
    }
}
