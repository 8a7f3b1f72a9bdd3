/*
 * Stores a selected item string in a form entry and marks the message unsaved only when the value
 * actually changes, so picking the current value again leaves the saved state alone.
 */
package ch.jallevik.alpinepro.ui.activities

import android.widget.LinearLayout

import ch.jallevik.alpinepro.models.SOSMessageFormatEntry

class SelectorValueInvoker(
    var entry: SOSMessageFormatEntry,
    var groupParent: LinearLayout,
    var property: SOSMessageActivity.PropertyGroup,
    var owner: SOSMessageActivity
) : (String) -> Unit {
    override fun invoke(selectedItem: String) {
        if (entry.value != selectedItem) {
            owner.viewModel.isMessageSaved.value = false
        }

        entry.value = selectedItem
    }
}
