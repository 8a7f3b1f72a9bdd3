package ch.jallevik.alpinepro.ui.activities

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import ch.jallevik.alpinepro.utils.Helpers
import java.util.Calendar

/**
 * Constructor to handle the parent activity.
 *
 * @param activity The parent activity.
 */
internal class TaskDetailsDueDateClickListener(private val activity: TaskDetailsActivity) : View.OnClickListener {

    // Opens a date picker preset to the task's current due date. Confirming writes the new date
    // into the task and sets shouldUpdateDueDate.
    override fun onClick(v: View) {
        // The current task due date is used to create a date picker with that date
        val currentDate = Helpers.getDateTime(activity.viewModel.task.dueDate)

        val datePickerDialog = DatePickerDialog(
            activity, object : DatePickerDialog.OnDateSetListener {
                // month is zero-based, as in Calendar, so January arrives as 0. Only the date
                // fields are passed; the hour and minute arguments stay null.
                override fun onDateSet(
                    view: DatePicker?,
                    year: Int,
                    month: Int,
                    dayOfMonth: Int
                ) {
                    // New date, server format
                    val dateTimeDate =
                        Helpers.getDateTimeAsServerDate(activity.viewModel.task.dueDate, year, month, dayOfMonth, null, null)

                    // Update the model
                    activity.viewModel.task.dueDate = dateTimeDate

                    activity.viewModel.shouldUpdateDueDate.value = true
                }
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }
}
