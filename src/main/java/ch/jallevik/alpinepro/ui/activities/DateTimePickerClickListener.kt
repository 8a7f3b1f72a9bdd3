/*
 * Opens a 24-hour time picker for one date-time form entry and, once a time is chosen, stores it
 * in the entry, shows it in the row, marks the message unsaved and refreshes the row and group
 * error markers. The date part comes from the entry's current value, or from today when the value
 * is empty, so only the hour and minute change here.
 */
package ch.jallevik.alpinepro.ui.activities

import android.app.TimePickerDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.utils.Helpers
import java.text.DecimalFormat
import java.util.Calendar

class DateTimePickerClickListener(
    var entry: SOSMessageFormatEntry,
    var dateTimeLayout: LinearLayout,
    var df: DecimalFormat,
    var propertyItem: SOSMessageActivity.PropertyGroupItem,
    var groupParent: LinearLayout,
    var property: SOSMessageActivity.PropertyGroup,
    var owner: SOSMessageActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // This calendar is read once per click, and the dialog's callback reuses its year, month
        // and day, so the picked time is joined to the date already stored.
        val calendar = if (entry.value.isNullOrEmpty()) {
            Calendar.getInstance()
        } else {
            Helpers.getDateTime(entry.value)
        }

        val timePickerDialog = TimePickerDialog(
            owner,
            object: TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
                    // Calendar.MONTH is zero-based and is passed on unchanged.
                    entry.value = Helpers.getDateTimeAsServerDate(
                        null,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        hour,
                        minute)

                    // Only the time text is refreshed, and the date text in the row stays as it
                    // was.
                    val timeText = df.format(hour) + ":" + df.format(minute)
                    dateTimeLayout.findViewById<TextView>(R.id.view_property_time_value).text = timeText

                    owner.viewModel.isMessageSaved.value = false

                    var error = View.GONE
                    if (entry.isRequired) {
                        if (entry.value.isNullOrEmpty()) {
                            error = View.VISIBLE
                        }
                    }

                    dateTimeLayout.findViewById<View>(R.id.view_property_datetime_error).visibility = error

                    // The group marker check below reads this flag, so it must be set first.
                    propertyItem.hasError = (entry.isRequired && entry.value.isNullOrEmpty())

                    // The group error marker stays visible while any item in the group still has
                    // an error.
                    if (property.items.firstOrNull { i -> i.hasError } == null) {
                        property.view.findViewById<View>(R.id.group_error).visibility = View.GONE
                    } else {
                        property.view.findViewById<View>(R.id.group_error).visibility = View.VISIBLE
                    }
                }
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true
        )

        timePickerDialog.show()
    }
}
