/*
 * Keeps a text form entry in step with its input field. Each text change copies the full text into
 * the entry, marks the message unsaved, and refreshes the row's and the group's error markers.
 */
package ch.jallevik.alpinepro.ui.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry

class TextPropertyWatcher(
    var entry: SOSMessageFormatEntry,
    var textPropertyLayout: LinearLayout,
    var propertyItem: SOSMessageActivity.PropertyGroupItem,
    var groupParent: LinearLayout,
    var property: SOSMessageActivity.PropertyGroup,
    var owner: SOSMessageActivity
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The whole current text is copied, not just the changed range given by start and count.
        entry.value = s.toString()

        owner.viewModel.isMessageSaved.value = false

        // An error shows only for a required entry whose text is now empty.
        val error = if (entry.isRequired) {
            if (entry.value.isNullOrEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            View.GONE
        }

        textPropertyLayout.findViewById<View>(R.id.sos_view_text_property_error).visibility = error

        propertyItem.hasError = entry.isRequired && entry.value.isNullOrEmpty()

        // The group marker stays on while any item in the group still has an error.
        if (property.items.firstOrNull { i -> i.hasError } == null) {
            property.view.findViewById<View>(R.id.group_error).visibility = View.GONE
        } else {
            property.view.findViewById<View>(R.id.group_error).visibility = View.VISIBLE
        }
    }
}
