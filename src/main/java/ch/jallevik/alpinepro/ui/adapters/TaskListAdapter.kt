/*
 * RecyclerView adapter that shows a search-and-sort header card at position 0 and one card per
 * task after it. getItemCount adds one row for the header, onBindViewHolder shifts each position
 * back by one, and it passes null for the header so ViewHolder.bindViews can pick which card to
 * fill. The header reads and writes the search term, expanded flag and sort type in
 * TasksManagerViewModel, so a recycled holder can redraw the same state. Task cards format dates,
 * colour a status bar, load thumbnails with Picasso and open TaskDetailsActivity with a
 * shared-element transition when tapped.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.ui.activities.TaskDetailsActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.TaskViewModel
import ch.jallevik.alpinepro.viewmodels.TasksManagerViewModel

import com.squareup.picasso.Picasso

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class TaskListAdapter(private val activity: Activity , private val viewModel: TasksManagerViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null or empty list gives a single row, the search header. Assigning a new list does not
     * refresh the RecyclerView by itself; a notify call is still needed.
     */
    var tasks : List<Task>? = null

    /**
     * View-type codes returned by getItemViewType. Only position 0 gets itemTypeSearch.
     */
    companion object {
        const val itemTypeSearch = 0
        const val itemTypeTask = 1
    }

    /**
     * One holder class serves both card layouts. bindViews chooses a branch only by whether the
     * task is null, so null must be passed only for the search-bar layout.
     */
    class ViewHolder(private val parent: CardView, private val viewModel: TasksManagerViewModel) : RecyclerView.ViewHolder(parent) {

        fun bindViews(activity : Activity,  task: Task?){

            // onBindViewHolder passes null only for position 0, the header row.
            if(task == null){
                updateSearchItemDisplay(activity)
            }else {
                updateTaskItemDisplay(activity, task)
            }
        }

        private fun updateSearchItemDisplay(activity : Activity) {

            // A null or empty term empties the field. Otherwise setText runs only when the field's
            // text differs from the term, so rebinding leaves text that already matches untouched.
            if(viewModel.searchTerm.value.isNullOrEmpty()) parent.findViewById<EditText>(R.id.item_task_search_edit_text).setText("")
            else if(parent.findViewById<EditText>(R.id.item_task_search_edit_text).text.toString() != viewModel.searchTerm.value) parent.findViewById<EditText>(R.id.item_task_search_edit_text).setText(viewModel.searchTerm.value)

            // The holder may be reused, so the panel visibility and the expand arrow's rotation
            // (180 when open, 0 when closed) are always restored from the view model.
            if(viewModel.isSearchExpanded.value == true){
                parent.findViewById<LinearLayout>(R.id.item_task_search_extra_layout).visibility = View.VISIBLE
                parent.findViewById<ImageButton>(R.id.item_task_search_expand).animate().rotation(180F).start()
            }
            else{
                parent.findViewById<LinearLayout>(R.id.item_task_search_extra_layout).visibility = View.GONE
                parent.findViewById<ImageButton>(R.id.item_task_search_expand).animate().rotation(0F).start()
            }

            // Ticks the checkbox that matches the current sort type before the click handlers are
            // attached.
            updateSortDisplay()

//region EDITTEXT

            parent.findViewById<EditText>(R.id.item_task_search_edit_text).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                                                                                                   parent.findViewById<ImageButton>(R.id.item_task_search_accept).visibility = if(hasFocus) View.VISIBLE else View.GONE
                                                                                                   // Accept and cancel show only while the field has
                                                                                                   // focus. Their own handlers call clearFocus, which
                                                                                                   // hides both again through this listener.
                                                                                                   parent.findViewById<ImageButton>(R.id.item_task_search_cancel).visibility = if(hasFocus) View.VISIBLE else View.GONE
                                                                                                 }

//endregion

//region CHECKBOX

            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_due_date).setOnClickListener { viewModel.setSortingType(TasksManagerViewModel.SortByDueDate) ; updateSortDisplay() }

            // Each box writes its sort type and then redraws all four, so the boxes act as a radio
            // group. Tapping an already-ticked box would untick it, but updateSortDisplay ticks it
            // again because the sort type has not changed.
            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_creation_date).setOnClickListener { viewModel.setSortingType(TasksManagerViewModel.SortByCreationDate) ; updateSortDisplay() }

            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_priority).setOnClickListener { viewModel.setSortingType(TasksManagerViewModel.SortByPriority) ; updateSortDisplay() }

            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_open_close).setOnClickListener { viewModel.setSortingType(TasksManagerViewModel.SortByOpenClose) ; updateSortDisplay() }

//endregion

//region BUTTON

            parent.findViewById<ImageButton>(R.id.item_task_search_expand).setOnClickListener {
                // Toggles the flag, with null counting as collapsed. A first tap when the value is
                // null sets it to true.
                viewModel.isSearchExpanded.value = viewModel.isSearchExpanded.value != true

                // Applies the new flag at once with the same visibility and rotation rules that
                // updateSearchItemDisplay uses on bind.
                if(viewModel.isSearchExpanded.value == true){
                    parent.findViewById<LinearLayout>(R.id.item_task_search_extra_layout).visibility = View.VISIBLE
                    it.animate().rotation(180F).start()
                }
                else{
                    parent.findViewById<LinearLayout>(R.id.item_task_search_extra_layout).visibility = View.GONE
                    it.animate().rotation(0F).start()
                }
            }

            // The term reaches the view model only here, not on each keystroke. The handler clears
            // focus, which hides both buttons, and closes the keyboard before publishing the typed
            // text.
            parent.findViewById<ImageButton>(R.id.item_task_search_accept).setOnClickListener {
                parent.findViewById<EditText>(R.id.item_task_search_edit_text).clearFocus()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(parent.findViewById<EditText>(R.id.item_task_search_edit_text).windowToken,0)

                viewModel.searchTerm.value = parent.findViewById<EditText>(R.id.item_task_search_edit_text).text.toString()
            }

            // Only the view-model term is reset here, and the field's own text is not touched. The
            // next bind empties the field, because an empty term makes updateSearchItemDisplay set
            // the text to "".
            parent.findViewById<ImageButton>(R.id.item_task_search_cancel).setOnClickListener {
                parent.findViewById<EditText>(R.id.item_task_search_edit_text).clearFocus()
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(parent.findViewById<EditText>(R.id.item_task_search_edit_text).windowToken,0)

                viewModel.searchTerm.value = ""
            }

//endregion
        }


        /**
         * Unticks all four boxes first, then ticks the one matching sortingType. A null value or
         * one that matches no constant leaves all four unticked.
         */
        private fun updateSortDisplay() {
            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_due_date).isChecked = false
            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_creation_date).isChecked = false
            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_priority).isChecked = false
            parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_open_close).isChecked = false
            when(viewModel.sortingType.value){
                TasksManagerViewModel.SortByDueDate -> { parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_due_date).isChecked = true }
                TasksManagerViewModel.SortByCreationDate -> { parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_creation_date).isChecked = true }
                TasksManagerViewModel.SortByPriority -> { parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_priority).isChecked = true }
                TasksManagerViewModel.SortByOpenClose -> { parent.findViewById<CheckBox>(R.id.item_task_search_sort_by_open_close).isChecked = true }
            }
        }



        /**
         * Fills every part of a task card, then attaches the click listener. Each view is set on
         * every bind so values from the task this holder showed before do not carry over.
         */
        private fun updateTaskItemDisplay(activity : Activity, task: Task){

            // The pattern has no zone, so stored strings are read as local date-times in the
            // device's default time zone. A string that does not begin with this layout makes
            // parse throw.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

            val formattedDueDate: CharSequence?
            if(!task.dueDate.isNullOrEmpty()) {
                // DateFormat.parse(String) does not need to consume the whole string, so any text
                // after the seconds is ignored.
                val taskDueDate: Date = parser.parse(task.dueDate!!)!!
                // Long date with short time, formatted in the device locale.
                val dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                val dueDateString = dateFormat.format(taskDueDate)
                val dueDateColored = SpannableStringBuilder()
                    .append(parent.context.getString(R.string.task_due_on) + " ")
                    .append(dueDateString)
                // The span covers only the date text: its start is the total length minus the
                // date's length. With a 7-character prefix including the space and a 20-character
                // date, the span runs from 7 to 27.
                dueDateColored.setSpan(ForegroundColorSpan(activity.resources.getColor(R.color.colorTextReferenceHighlighted)), dueDateColored.length - dueDateString.length, dueDateColored.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                formattedDueDate = dueDateColored
            }
            else{
                // Tasks with no due date get this plain, uncoloured text.
                formattedDueDate = activity.getString(R.string.task_no_due_date)
            }

            val formattedCreationDate: CharSequence?
            if(!task.creationDate.isNullOrEmpty()) {
                val taskCreationDate: Date = parser.parse(task.creationDate)!!
                val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
                formattedCreationDate = dateFormat.format(taskCreationDate)
            }
            else{
                // An empty string here makes the span at the next step zero-length at the end of
                // the text.
                formattedCreationDate = ""
            }

            // A state that matches none of the three constants leaves the colour from whatever
            // task this holder showed before.
            when(task.taskState){
                TaskViewModel.taskTaskStateOpen -> parent.findViewById<View>(R.id.task_item_status_separator).setBackgroundColor(activity.resources.getColor(R.color.colorTaskOpen))
                TaskViewModel.taskTaskStateClosed -> parent.findViewById<View>(R.id.task_item_status_separator).setBackgroundColor(activity.resources.getColor(R.color.colorTaskClosed))
                TaskViewModel.taskTaskStateUnassigned -> parent.findViewById<View>(R.id.task_item_status_separator).setBackgroundColor(activity.resources.getColor(R.color.colorTaskUnassigned))
            }

//region TEXTVIEWS

                    parent.findViewById<TextView>(R.id.task_item_description).text = task.description
                    parent.findViewById<TextView>(R.id.task_item_due_date).text = formattedDueDate
                    // Builds two lines, a "created on" line followed by a "created by" line. The
                    // date and the creator name each get the highlight colour.
                    val textViewCreationDateCreator = SpannableStringBuilder().append(parent.context.getString(R.string.task_created_on) + " ")
                    textViewCreationDateCreator.append(formattedCreationDate)
                    // Same end-relative span as for the due date, so it covers only the creation
                    // date and never the label.
                    textViewCreationDateCreator.setSpan(ForegroundColorSpan(activity.resources.getColor(R.color.colorTextReferenceHighlighted)), textViewCreationDateCreator.length - formattedCreationDate.toString().length, textViewCreationDateCreator.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    textViewCreationDateCreator.append("\n" + parent.context.getString(R.string.task_created_by) + " ")
                    textViewCreationDateCreator.append(task.creator)
                    // The span starts task.creator.length characters before the end, so it covers
                    // exactly the creator name appended just above.
                    textViewCreationDateCreator.setSpan(ForegroundColorSpan(activity.resources.getColor(R.color.colorTextReferenceHighlighted)), textViewCreationDateCreator.length - task.creator.length, textViewCreationDateCreator.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    parent.findViewById<TextView>(R.id.task_item_created_by).text = textViewCreationDateCreator
                    // A null list gives the text "null" and an empty list gives "0". In both cases
                    // the next line hides the view.
                    parent.findViewById<TextView>(R.id.task_number_of_comments).text = task.comments?.size.toString()
                    parent.findViewById<TextView>(R.id.task_number_of_comments).visibility = if(task.comments.isNullOrEmpty()) View.GONE else View.VISIBLE
//endregion

//region TAGS

                    parent.findViewById<TextView>(R.id.tasks_item_tags).visibility = if(task.tags.isNullOrEmpty()) View.GONE else View.VISIBLE
                    // The tags view is hidden when the task has no tags, and its text comes from
                    // Helpers.convertToTagsText.
                    parent.findViewById<TextView>(R.id.tasks_item_tags).text = Helpers.convertToTagsText(parent.context,task.tags)

//endregion

//region PICTURES

                        if (task.files.isNullOrEmpty()) {
                            parent.findViewById<LinearLayout>(R.id.tasks_item_gallery).visibility = View.GONE
                        } else {
                            parent.findViewById<LinearLayout>(R.id.tasks_item_gallery).visibility = View.VISIBLE
                            // Clears thumbnails from the task this holder showed before, so they
                            // do not pile up across binds.
                            parent.findViewById<LinearLayout>(R.id.tasks_item_gallery).removeAllViews()
                            for (i in task.files!!.indices) {
                                // Inflated with the card as the layout parent but not attached to
                                // it; each thumbnail is added to the gallery at the end of the
                                // loop.
                                val imageView = LayoutInflater.from(parent.context).inflate(R.layout.imageview_tasks_thumbnail, parent, false) as ImageView
                                // Dimension in pixels, used below for a square resize before
                                // centerCrop.
                                val sizePixel = activity.resources.getDimension(R.dimen.tasks_list_image_size).toInt()

//region IMAGE VIEW ADAPTER

                                if (task.files?.get(i)?.isImage == true) {
                                    // The image URL is built from SERVER_IMAGE_URL with the tenant
                                    // from the stored login details and the file id. The default
                                    // image shows until the load completes, and any file that is
                                    // not an image gets the audio icon.
                                    val details = HelperLogin.getDetails(parent.context)
                                    Picasso.get()
                                        .load(String.format(ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL, details.tenant, task.files?.get(i)?.id))
                                        .resize(sizePixel, sizePixel)
                                        .centerCrop()
                                        .placeholder(R.drawable.ic_general_default_image)
                                        .into(imageView)
                                }
                                else imageView.setImageDrawable(parent.context.resources.getDrawable(R.drawable.ic_general_default_audio))
//endregion

                                parent.findViewById<LinearLayout>(R.id.tasks_item_gallery).addView(imageView)
                            }
                        }
//endregion

//region Priority ImageView

        when(task.priority){

            // Priorities 0, 1 and 2 each pick an icon and tint it with SRC_IN. Any other value
            // leaves the icon and tint from the task this holder showed before.
            0 -> {
                parent.findViewById<ImageView>(R.id.task_item_priority).setImageResource(R.drawable.ic_priority_low)
                parent.findViewById<ImageView>(R.id.task_item_priority).setColorFilter(ContextCompat.getColor(parent.context,R.color.priorityLow), PorterDuff.Mode.SRC_IN)
            }
            1 -> {
                parent.findViewById<ImageView>(R.id.task_item_priority).setImageResource(R.drawable.ic_priority_normal)
                parent.findViewById<ImageView>(R.id.task_item_priority).setColorFilter(ContextCompat.getColor(parent.context,R.color.priorityNormal), PorterDuff.Mode.SRC_IN)
            }
            2 -> {
                parent.findViewById<ImageView>(R.id.task_item_priority).setImageResource(R.drawable.ic_priority_high)
                parent.findViewById<ImageView>(R.id.task_item_priority).setColorFilter(ContextCompat.getColor(parent.context,R.color.priorityHigh), PorterDuff.Mode.SRC_IN)
            }
        }
//endregion

            setListeners(activity, task)

        }

        /**
         * The click listener captures the task for this bind, so a reused holder replaces it with
         * the task it was bound to most recently.
         */
        private fun setListeners(activity : Activity, task: Task) {
            parent.setOnClickListener { view ->

                val pairTitle = Pair.create(parent.findViewById<TextView>(R.id.task_item_description) as View, "task_description")
                val pairDueDate =Pair.create(parent.findViewById<TextView>(R.id.task_item_due_date) as View, "task_due_date")
                val pairAuthor =  Pair.create(parent.findViewById<TextView>(R.id.task_item_created_by) as View, "task_created_by")
                val pairTags =  Pair.create(parent.findViewById<TextView>(R.id.tasks_item_tags) as View, "task_tags")

                // Each of the four card views is paired with a transition-name string for the
                // scene transition into the details screen.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity, pairTitle, pairDueDate, pairAuthor, pairTags
                )

                val i = Intent(view.context, TaskDetailsActivity::class.java)
                // The whole Task object is sent under "ExtraTaskKey". This overload of putExtra
                // compiles only if Task is Serializable or Parcelable.
                i.putExtra("ExtraTaskKey", task)
                view.context.startActivity(i, options.toBundle())
            }

        }
    }

    /**
     * View type 0 inflates the search bar and every other type inflates a task card. Both layouts
     * are cast to CardView, so each layout's root must be a CardView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            itemTypeSearch ->{
                        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_tasks_search_bar, parent, false) as CardView, viewModel)
                }
            else ->
                    ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_tasks_list, parent, false) as CardView, viewModel)

        }

    }

    /**
     * Row positions are shifted by one for the header: position 3 binds tasks[2]. With a null
     * list, getItemCount is 1, so only position 0 is ever bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val task =
            if(position != 0)
                tasks?.get(position-1)
            else
                null
        (holder as ViewHolder).bindViews(activity,task)

    }

    /**
     * The extra row is the search header. For example, five tasks give 6 rows and a null or empty
     * list gives 1.
     */
    override fun getItemCount(): Int {
        return if(!tasks.isNullOrEmpty()) {
            tasks!!.size + 1
        } else{
            1
        }
    }

    /**
     * Only the first row is the search header; every other position is a task card.
     */
    override fun getItemViewType(position: Int): Int {

        return when (position){
            0 -> itemTypeSearch
            else -> itemTypeTask
        }
    }
}
