/*
 * Sets a date-time form entry to the current moment in one tap. It stores the value, writes both
 * the date and the time text into the row, marks the message unsaved, and updates the row and
 * group error markers in the same way the time picker callback does.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.utils.Helpers
import java.text.DecimalFormat
import java.util.Calendar

class NowClickListener(
    var entry: SOSMessageFormatEntry,
    var dateTimeLayout: LinearLayout,
    var df: DecimalFormat,
    var propertyItem: SOSMessageActivity.PropertyGroupItem,
    var groupParent: LinearLayout,
    var property: SOSMessageActivity.PropertyGroup,
    var owner: SOSMessageActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A single Calendar read supplies every field, so the stored value and the shown text
        // describe the same minute.
        val calendar = Calendar.getInstance()
        entry.value = Helpers.getDateTimeAsServerDate(
            null,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE))

        // The date is shown as day.month.year, with 1 added to the month because Calendar.MONTH
        // counts from zero, so March (MONTH 2) is shown as 3. The year is appended without df.
        val dateText = df.format(calendar.get(Calendar.DAY_OF_MONTH)) +
                "." + df.format(calendar.get(Calendar.MONTH) + 1)  +
                "." + calendar.get(Calendar.YEAR)
        val timeText = df.format(calendar.get(Calendar.HOUR_OF_DAY)) +
                ":" + df.format(calendar.get(Calendar.MINUTE))

        dateTimeLayout.findViewById<TextView>(R.id.view_property_date_value).text = dateText
        dateTimeLayout.findViewById<TextView>(R.id.view_property_time_value).text = timeText

        owner.viewModel.isMessageSaved.value = false

        var error = View.GONE
        if (entry.isRequired) {
            if (entry.value.isNullOrEmpty()) {
                error = View.VISIBLE
            }
        }

        dateTimeLayout.findViewById<View>(R.id.view_property_datetime_error).visibility = error

        // This flag is set before the group check so that the check sees this row's current state.
        propertyItem.hasError = entry.isRequired && entry.value.isNullOrEmpty()

        // The group marker shows while any item in the group still has an error and hides once
        // none has.
        if (property.items.firstOrNull { i -> i.hasError } == null) {
            property.view.findViewById<View>(R.id.group_error).visibility = View.GONE
        } else {
            property.view.findViewById<View>(R.id.group_error).visibility = View.VISIBLE
        }
    }
}
