/*
 * Shows one task and edits it through a TaskViewModel. The view model receives the task parcel and
 * the new-task flag from the intent before the layout inflates. Spinners, tags, the responsible
 * choice and picked attachments write into viewModel.task as they change. The description is read
 * from the form only on save. Server calls use the login stored by HelperLogin. Their answers
 * return as LiveData flags, which the observers turn into refreshed views, an error snackbar or
 * finishing the screen. The adapters and date and time listeners are handed the view model or the
 * activity.
 */
package ch.jallevik.alpinepro.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.File
import ch.jallevik.alpinepro.ui.adapters.TaskAttachmentsRecyclerViewer
import ch.jallevik.alpinepro.ui.adapters.TaskHistoryRecyclerViewer
import ch.jallevik.alpinepro.ui.adapters.TaskResponsibleAdapter
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.TaskViewModel
import com.google.android.material.snackbar.Snackbar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Shows and edits one task: a new one from the task manager, or one picked from a task list.
 * Saving, closing or deleting ends the screen once the server has answered.
 */
class TaskDetailsActivity : AppCompatActivity() {

    /**
     * Not private: the adapters and click listeners are given this view model or the activity.
     */
    lateinit var viewModel: TaskViewModel

    companion object {
        /**
         * Request code for the media picker, matched in onActivityResult.
         */
        const val attachmentRequestCode = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* The task must be set before the layout creates the map fragment */
        viewModel = ViewModelProviders.of(this).get(TaskViewModel::class.java)
        // The !! throws when the extra is missing, so every caller must put a task under
        // "ExtraTaskKey".
        viewModel.task = intent.getParcelableExtra("ExtraTaskKey")!!
        viewModel.isNewlyCreated = intent.getBooleanExtra("ExtraIsNewlyCreatedKey", false)
        // A task without a responsible gets 0, which updateResponsible treats as "select the
        // current user".
        viewModel.responsibleId = viewModel.task.responsibleModel?.id?.toLong() ?: 0

        setContentView(R.layout.activity_task_details)
        setSupportActionBar(findViewById(R.id.task_details_toolbar))
        // Safe to assert only after setSupportActionBar above; the up arrow is handled in
        // onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val task = viewModel.task
        findViewById<EditText>(R.id.task_details_description).setText(task.description)
        // A new task shows no creation line, since it has no creation date or creator yet.
        findViewById<TextView>(R.id.task_details_created_by).text = if (viewModel.isNewlyCreated) "" else
            "${getString(R.string.task_created_on)} ${Helpers.getFormattedLongDate(task.creationDate)}\n${getString(R.string.task_created_by)} ${task.creator}"
        // Priority and state are stored as the spinner positions, so each value must be a valid
        // index into its spinner's entries.
        choice(R.id.task_details_priority, task.priority) { task.priority = it }
        choice(R.id.task_details_state, task.taskState) { task.taskState = it }

        /* Comments, closing and deleting need a task the server knows */
        if (viewModel.isNewlyCreated) {
            listOf(R.id.task_details_comments_layout, R.id.task_details_close, R.id.task_details_delete).forEach {
                findViewById<View>(it).visibility = View.GONE
            }
        }

        findViewById<RecyclerView>(R.id.task_details_attachments).apply {
            layoutManager = LinearLayoutManager(this@TaskDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
            // The adapters get the view model itself, so notifyDataSetChanged after a pick shows
            // the changed files.
            adapter = TaskAttachmentsRecyclerViewer(viewModel)
        }
        findViewById<RecyclerView>(R.id.task_details_history).apply {
            layoutManager = LinearLayoutManager(this@TaskDetailsActivity)
            adapter = TaskHistoryRecyclerViewer(viewModel)
        }

        // Filled once from the task here; later the observers call the same methods again.
        updateDueDate()
        updateLocation()
        updateTags()
        updateComments()

        setObservers()
        setListeners()

        /* Responsible users and groups, and the tags to choose from */
        val details = HelperLogin.getDetails(this)
        // The observers are already attached, so these answers reach updateResponsible and the
        // popular-tags list.
        viewModel.getTaskManagerAvailableResponsibleUsers(details.email, details.password, details.tenant)
        viewModel.getTaskManagerGroups(details.email, details.password, details.tenant)
        viewModel.getPopularTags(details.email, details.password, details.tenant)
    }

    /* A spinner of fixed entries whose position is the task's value */
    private fun choice(spinnerId: Int, value: Int, onChosen: (Int) -> Unit) {
        findViewById<Spinner>(spinnerId).apply {
            // For example, a priority of 2 selects the third entry.
            setSelection(value)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Written into the task at once; save sends it with the other fields.
                    onChosen(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    private fun setObservers() {
        viewModel.shouldUpdateDueDate.observe(this, Observer { updateDueDate() })
        viewModel.shouldUpdateLocation.observe(this, Observer { updateLocation() })
        viewModel.shouldUpdateTags.observe(this, Observer { updateTags() })
        viewModel.shouldUpdateComments.observe(this, Observer {
            // The input is cleared only once the view model reports the new comment, so text from
            // a failed request stays.
            findViewById<EditText>(R.id.task_details_comment_input).setText("")
            updateComments()
        })
        viewModel.shouldUpdatePopularTags.observe(this, Observer {
            // A press on a popular tag adds it to the task.
            fillTags(R.id.task_details_popular_tags, viewModel.popularTags.tags.map { it.name }) { viewModel.addTag(it) }
        })
        viewModel.shouldUpdateResponsible.observe(this, Observer { updateResponsible() })

        /* Saved, closed or deleted: the list reloads when it shows again */
        viewModel.isTaskUpdated.observe(this, Observer { if (it == true) finish() })

        viewModel.shouldDisplayError.observe(this, Observer {
            // Reset the flag so the same error isn't shown again
            if (it == true) {
                Snackbar.make(
                    findViewById(R.id.task_details_layout),
                    Helpers.getLocalizedMessageFromErrorCode(this, viewModel.errorCode, viewModel.errorMessage),
                    Snackbar.LENGTH_LONG
                ).show()
                viewModel.shouldDisplayError.value = false
            }
        })
    }

    private fun setListeners() {
        // Both listeners are given the activity so they can reach the view model and refresh the
        // date and time views.
        findViewById<TextView>(R.id.task_details_due_date).setOnClickListener(TaskDetailsDueDateClickListener(this))
        findViewById<TextView>(R.id.task_details_due_time).setOnClickListener(TaskDetailsTimeClickListener(this))
        findViewById<TextView>(R.id.task_details_location).setOnClickListener {
            // Only raises the flag in the shared view model; this activity does not observe it.
            viewModel.shouldUpdateToTaskLocation.value = true
        }
        findViewById<Button>(R.id.task_details_tag_add).setOnClickListener {
            val input = findViewById<EditText>(R.id.task_details_tag_input)
            // The trimmed text goes to addTag as it is, even when empty, and the input is then
            // cleared.
            viewModel.addTag(input.text.toString().trim())
            input.setText("")
        }
        findViewById<Button>(R.id.task_details_comment_add).setOnClickListener {
            val details = HelperLogin.getDetails(this)
            // The comment is sent untrimmed; on success shouldUpdateComments clears the input and
            // redraws the list.
            viewModel.addComment(details.email, details.password, details.tenant, findViewById<EditText>(R.id.task_details_comment_input).text.toString())
        }
        findViewById<Button>(R.id.task_details_attachments_add).setOnClickListener {
            startActivityForResult(Intent(this, MediaPickerActivity::class.java), attachmentRequestCode)
        }
        findViewById<Button>(R.id.task_details_save).setOnClickListener {
            // The description is the only field copied from the form on save; every other edit is
            // already in viewModel.task.
            viewModel.task.description = findViewById<EditText>(R.id.task_details_description).text.toString()
            val details = HelperLogin.getDetails(this)
            viewModel.updateTask(details.email, details.password, details.tenant)
        }
        findViewById<Button>(R.id.task_details_close).setOnClickListener {
            val details = HelperLogin.getDetails(this)
            viewModel.closeTask(details.email, details.password, details.tenant)
        }
        findViewById<Button>(R.id.task_details_delete).setOnClickListener {
            val details = HelperLogin.getDetails(this)
            viewModel.deleteTask(details.email, details.password, details.tenant)
        }
    }

    private fun updateDueDate() {
        // A null due date becomes "". When the formatted date is empty, the no-due-date text shows
        // instead.
        val dueDate = viewModel.task.dueDate ?: ""
        findViewById<TextView>(R.id.task_details_due_date).text = Helpers.getFormattedLongDate(dueDate).ifEmpty { getString(R.string.task_no_due_date) }
        findViewById<TextView>(R.id.task_details_due_time).text = Helpers.getFormattedLongTime(dueDate)
    }

    private fun updateLocation() {
        val task = viewModel.task
        findViewById<TextView>(R.id.task_details_location).text =
            if (task.latitude.isNullOrEmpty() || task.longitude.isNullOrEmpty()) "" else "Lat: ${task.latitude}°, Lng: ${task.longitude}°"
    }

    /* The task's tags; a press removes one */
    private fun updateTags() {
        // Tags are kept as one string joined by tagsSplitCharacter. Empty pieces are dropped, so
        // an empty string or doubled separators add no blank buttons.
        fillTags(R.id.task_details_tags, viewModel.task.tags.split(TaskViewModel.tagsSplitCharacter).filter { it.isNotEmpty() }) { viewModel.removeTag(it) }
    }

    private fun fillTags(containerId: Int, tags: List<String>, onPress: (String) -> Unit) {
        val container = findViewById<LinearLayout>(containerId)
        // Cleared first, so each refresh rebuilds the buttons instead of appending to them.
        container.removeAllViews()
        tags.forEach { tag ->
            container.addView(Button(this).apply {
                text = tag
                isAllCaps = false
                // Each button captures its own tag, so a press adds or removes exactly that one.
                setOnClickListener { onPress(tag) }
            })
        }
    }

    private fun updateComments() {
        val container = findViewById<LinearLayout>(R.id.task_details_comments)
        container.removeAllViews()
        // Null comments leave the list empty.
        viewModel.task.comments?.forEach { comment ->
            val item = LayoutInflater.from(this).inflate(R.layout.view_task_comment, container, false) as TextView
            // The raw creation date shows when formatting gives null.
            item.text = "${comment.creator}, ${Helpers.getFormattedLongDateTime(comment.creationDate) ?: comment.creationDate}\n${comment.description}"
            container.addView(item)
        }
    }

    /**
     * Groups first, then users. The task's responsible, or the current user for a new task, is
     * selected; a selection becomes the responsible that is saved.
     */
    private fun updateResponsible() {
        val users = ArrayList<TaskResponsibleAdapter.User>()
        // Groups get an empty last name and email and are flagged as groups.
        viewModel.taskManagerGroups?.groups?.forEach { users.add(TaskResponsibleAdapter.User(it.id, it.name, "", "", false, true)) }
        viewModel.taskManagerAvailableResponsibleUsers?.users?.forEach { users.add(TaskResponsibleAdapter.User(it.id, it.firstName, it.lastName, it.email, false, false)) }

        // Falls back to the signed-in account's id. Without account info this is null, and no
        // entry matches.
        val selectedId = if (viewModel.responsibleId != 0L) viewModel.responsibleId else HelperLogin.getDetails(this).accountInfo?.id?.toLong()
        // The selection is matched on both id and isGroup, since a group and a user can share an
        // id. No match gives -1, which is raised to 0 and selects the first entry.
        val spinner = findViewById<Spinner>(R.id.task_details_responsible)
        spinner.adapter = TaskResponsibleAdapter(this, R.layout.view_task_responsible_spinner_item, users, viewModel)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes this same users list that backs the adapter.
                viewModel.responsibleId = users[position].id
                viewModel.responsibleIsGroup = users[position].isGroup
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // After the listener: a spinner reports no selection made while it has none
        spinner.setSelection(users.indexOfFirst { it.id == selectedId && it.isGroup == viewModel.responsibleIsGroup }.coerceAtLeast(0), false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow closes the screen without saving.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A picked image or audio file is shown at once and uploaded with the next save.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == attachmentRequestCode && resultCode == Activity.RESULT_OK) {
            // Either or both extras may be present; an image path is paired with true, an audio
            // path with false.
            val picked = listOfNotNull(
                data?.getStringExtra("ExtraReturnImagePathKey")?.let { it to true },
                data?.getStringExtra("ExtraReturnAudioPathKey")?.let { it to false }
            )
            picked.forEach { (path, isImage) ->
                viewModel.task.files = (viewModel.task.files ?: listOf()) + File(-1, path, isImage)
                // A part under the form field "file" is added for the next save. OkHttp reads the
                // file's contents only when the request is written.
                viewModel.uploadFiles = viewModel.uploadFiles + MultipartBody.Part.createFormData(
                    "file", path, RequestBody.create(MediaType.parse("multipart/form-data"), java.io.File(path))
                )
            }
            // The attachments adapter reads the view model, so a full refresh shows the new files.
            findViewById<RecyclerView>(R.id.task_details_attachments).adapter?.notifyDataSetChanged()
        }
    }

    /* Permissions, asked for by the map fragment */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any permission snackbar is anchored to the task layout.
        PermissionsManager.onRequestPermissionsResult(this, findViewById(R.id.task_details_layout), true, Snackbar.LENGTH_INDEFINITE, requestCode, permissions, grantResults)
    }
}
