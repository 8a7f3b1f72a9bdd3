/*
 * Action that clears the selected attribute and sets the interaction state back to SELECTING
 * through the observer's activity.
 */
package ch.jallevik.alpinepro.ui.activities

import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class ResetSelectionAction(private val observer: InteractionStateObserver): () -> Unit {
    override fun invoke() {
        this.observer.activity.viewModel.selectedAttribute.value = null

        this.observer.activity.viewModel.interactionState.value =
            CMapViewModel.InteractionState.SELECTING
    }
}
