/*
 * Stores the option chosen in a selector into a form entry by mapping its position to a value from
 * the entry's semicolon-separated list, and marks the message unsaved.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry

class SelectorItemSelectedListener(
    var entry: SOSMessageFormatEntry,
    var groupParent: LinearLayout,
    var property: SOSMessageActivity.PropertyGroup,
    var owner: SOSMessageActivity
) : AdapterView.OnItemSelectedListener {
    /**
     * The first callback arrives when the count is 0, is skipped, and leaves the count at 1.
     */
    private  var selectionCount = 0

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The first selection callback is ignored
        if (selectionCount++ < 1) {
            return
        }

        // The position indexes into listValues split on ";", so the list order must match the
        // adapter's order. For example, "a;b;c" at position 1 gives "b".
        entry.value = entry.listValues.split(";")[position]

        owner.viewModel.isMessageSaved.value = false
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
