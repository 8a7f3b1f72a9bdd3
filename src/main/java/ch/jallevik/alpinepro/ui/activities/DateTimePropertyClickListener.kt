/*
 * Opens a date picker for one date-time entry of an SOS message, prefilled from the entry's stored
 * value or from now. The picked date is written back into the entry, keeping the time already set.
 * The listener then shows the date, marks the message unsaved and refreshes the error markers for
 * the entry and its group.
 */
package ch.jallevik.alpinepro.ui.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.utils.Helpers
import java.text.DecimalFormat
import java.util.Calendar

internal class DateTimePropertyClickListener(
    private val entry: SOSMessageFormatEntry,
    private val dateTimeLayout: LinearLayout,
    private val df: DecimalFormat,
    private val propertyItem: SOSMessageActivity.PropertyGroupItem,
    private val groupParent: LinearLayout,
    private val property: SOSMessageActivity.PropertyGroup,
    private val activity: SOSMessageActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The stored value is read when the dialog opens, so its hour and minute are the ones
        // reused below.
        val currentDateTime = if (entry.value == null || entry.value!!.isEmpty()) Calendar.getInstance() else Helpers.getDateTime(
            entry.value
        )
        val dpd = DatePickerDialog(activity, { _: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
            val timeValue =
                dateTimeLayout.findViewById<TextView>(R.id.view_property_time_value)
            // No time chosen yet: store the date at midnight
            if (timeValue.text == activity.resources.getString(R.string.sos_message_add_time)) {
                entry.value = Helpers.getDateTimeAsServerDate(null, year, month, dayOfMonth, 0, 0)
            } else {
                // A time is already shown, so the stored hour and minute are kept and only the
                // date changes.
                entry.value = Helpers.getDateTimeAsServerDate(
                    null,
                    year,
                    month,
                    dayOfMonth,
                    currentDateTime.get(Calendar.HOUR_OF_DAY),
                    currentDateTime.get(Calendar.MINUTE)
                )
            }
            val dateValue =
                dateTimeLayout.findViewById<TextView?>(R.id.view_property_date_value)
            // DatePicker months are zero-based, so a picked month of 2 shows as 3 after the +1.
            dateValue.text = "" + df.format(dayOfMonth.toLong()) + "." + df.format((month + 1).toLong()) + "." + year

            activity.viewModel.isMessageSaved.value = false

            val error = dateTimeLayout.findViewById<View>(R.id.view_property_datetime_error)
            // The error state is worked out again from the value just stored, not from what the
            // label shows.
            val entryHasError: Boolean =
                entry.isRequired && (entry.value == null || entry.value!!.isEmpty())
            error.visibility = if (entryHasError) View.VISIBLE else View.GONE
            propertyItem.hasError = entryHasError

            val propertyLayoutParent = property.view
            val propertyError = propertyLayoutParent.findViewById<View?>(R.id.group_error)
            // The group marker stays visible while any sibling item still has an error, so fixing
            // this entry alone does not hide it.
            val anyItemHasError = property.items
                .any { item: SOSMessageActivity.PropertyGroupItem -> item.hasError }
            propertyError.visibility = if (anyItemHasError) View.VISIBLE else View.GONE
        }, currentDateTime.get(Calendar.YEAR), currentDateTime.get(Calendar.MONTH), currentDateTime.get(Calendar.DAY_OF_MONTH))
        dpd.show()
    }
}
