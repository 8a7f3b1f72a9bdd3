/*
 * Runnable that records a selection in the view model. It stores the value, group and attribute,
 * then sets the interaction state to SELECTED.
 */
package ch.jallevik.alpinepro.ui.activities

import ch.jallevik.alpinepro.models.CollectorAttribute
import ch.jallevik.alpinepro.models.CollectorGroup
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class SelectElementRunnable(
    private val attribute: CollectorAttribute,
    private val group: CollectorGroup,
    private val webAppInterface: CollectorMapActivity.WebAppInterface,
    private val type: String,
    private val value: String,
): Runnable {
    override fun run() {
        this.webAppInterface.viewModel.selectedValue.value = this.value
        this.webAppInterface.viewModel.selectedGroup.value = this.group
        this.webAppInterface.viewModel.selectedAttribute.value = this.attribute
        // The state is set last, after the value, group and attribute are already stored.
        this.webAppInterface.viewModel.interactionState.value = CMapViewModel.InteractionState.SELECTED
    }
}
