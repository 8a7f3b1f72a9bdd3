package ch.jallevik.alpinepro.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.viewmodels.TaskViewModel

/**
 * Spinner adapter listing the users that can be made responsible for a task.
 * @constructor
 */
open class TaskResponsibleAdapter(
    context: Context,
    resource: Int,
    private val users: ArrayList<User>,
    private val viewModel: TaskViewModel
) : ArrayAdapter<TaskResponsibleAdapter.User>(context, resource, users) {

    /**
     * Create a getView method for the spinner.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The closed spinner and its drop-down share one row layout.
        return rowview(position, convertView, parent)
    }

    /**
     * Create a getDropDownView method for the spinner.
     * @param position Int
     * @param convertView View?
     * @param parent ViewGroup
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return rowview(position, convertView, parent)
    }

    /**
     * Override of row view
     * @param position Int
     * @param convertView View?
     * @param parent ViewGroup
     * @return View: Returns a view
     */
    private fun rowview(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is not reused, so every call inflates a new row. Rows index users directly,
        // and it is the same list passed to ArrayAdapter.
        return (LayoutInflater.from(context).inflate(R.layout.view_task_responsible_spinner_item, parent, false) as LinearLayout).apply {
            // The name is first and last name joined by a single space.
            findViewById<TextView>(R.id.view_task_responsible_name)
                .text = "${users[position].firstName} ${users[position].lastName}"
            findViewById<TextView>(R.id.view_task_responsible_email)
                .text = users[position].email
        }
    }

    /*
     **********************************************************************************************
     *          DATA CLASSES DATA
     **********************************************************************************************
     */

    /**
     * Data class describing a user shown in the spinner.
     * @constructor
     */
    data class User(
        val id: Long,
        val firstName: String,
        val lastName: String,
        val email: String,
        val isSupervisor: Boolean,
        val isGroup: Boolean
    )
}
