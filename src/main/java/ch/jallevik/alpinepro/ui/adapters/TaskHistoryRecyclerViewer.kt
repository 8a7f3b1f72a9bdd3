package ch.jallevik.alpinepro.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.TaskHistory
import ch.jallevik.alpinepro.viewmodels.TaskViewModel

import java.text.SimpleDateFormat

/**
 * Adapter listing the history records of a task.
 */
class TaskHistoryRecyclerViewer(private val viewModel: TaskViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /*
         **********************************************************************************************
         *           HISTORY VIEW HOLDER
         **********************************************************************************************
         */

    /**
     * View holder for a task history list item.
     * @constructor
     */
    class HistoryViewHolder(private val parent: RelativeLayout) : RecyclerView.ViewHolder(parent) {

        /**
         * Bind a history record to the viewholder.
         * @param history TaskHistory to bind to the viewholder.
         */
        fun bindViews(history: TaskHistory) {
            // No time zone is given, so parsing and formatting both use the device default zone
            // and the value is shown as stored. A timestamp not matching this pattern makes parse
            // throw ParseException.
            val iniDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val resultDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")

            val date = resultDateFormat.format(iniDateFormat.parse(history.timestamp))

            // Shown as the formatted date, a comma, then the username.
            parent.findViewById<TextView>(R.id.task_details_history_date_owner).text = "$date, ${history.username}"

            // Type codes 1 to 5 map to localized labels. Any other code shows a fixed text that is
            // not localized.
            parent.findViewById<TextView>(R.id.task_details_history_text).text = when (history.type) {
                1 -> parent.context.getString(R.string.task_history_created)
                2 -> parent.context.getString(R.string.task_history_modified)
                3 -> parent.context.getString(R.string.task_history_assigned)
                4 -> parent.context.getString(R.string.task_history_closed)
                5 -> parent.context.getString(R.string.task_history_reopened)
                else -> "Unknwon"
            }
        }
    }

    /*
     **********************************************************************************************
     *           RECYCLER VIEWER OVERRIDES
     **********************************************************************************************
     */

    /**
     * Create a new RecyclerView.ViewHolder from a ViewGroup.
     * @param parent ViewGroup parent view
     * @param viewType Int:Viewtype
     * @return ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: RelativeLayout = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_task_history, parent, false) as RelativeLayout
        return HistoryViewHolder(view)
    }

    /**
     * Override of onBindViewHolder
     * @param holder RecyclerView.ViewHolder
     * @param position Int:Position
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        viewModel.task.history?.get(position)?.let { history ->
            (holder as HistoryViewHolder).bindViews(history)
        }
    }

    /**
     * Get the size of the dataset
     * @return Int: Size of the dataset
     */
    override fun getItemCount(): Int {
        // A null history list counts as empty.
        return viewModel.task.history?.size ?: 0
    }
}
