package ch.jallevik.alpinepro.ui.activities

import android.app.TimePickerDialog
import android.view.View
import android.widget.TimePicker
import ch.jallevik.alpinepro.utils.Helpers
import java.util.Calendar

/**
 * Constructor to handle the parent activity.
 *
 * @param activity The parent activity.
 */
internal class TaskDetailsTimeClickListener(private val activity: TaskDetailsActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The current task due date is used to create a time picker with that time
        val currentDate = Helpers.getDateTime(activity.viewModel.task.dueDate)

        // The trailing true shows a 24-hour clock, so hourOfDay runs from 0 to 23.
        val timePicker = TimePickerDialog(
            activity, object : TimePickerDialog.OnTimeSetListener {
                // Only hour and minute are passed; the year, month and day arguments stay null.
                // The result replaces the task's due date and sets shouldUpdateDueDate.
                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                    // New date, server format
                    val dateTimeDate =
                        Helpers.getDateTimeAsServerDate(activity.viewModel.task.dueDate, null, null, null, hourOfDay, minute)

                    // Update the model
                    activity.viewModel.task.dueDate = dateTimeDate

                    activity.viewModel.shouldUpdateDueDate.value = true
                }
            },
            currentDate.get(Calendar.HOUR_OF_DAY),
            currentDate.get(Calendar.MINUTE),
            true
        )

        timePicker.show()
    }
}
