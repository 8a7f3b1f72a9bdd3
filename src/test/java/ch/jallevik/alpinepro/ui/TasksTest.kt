/*
 * Robolectric tests that drive the task manager and task details screens against the fake backend
 * held by BackendRule, then check both the views and the server state the backend keeps. Top-level
 * helpers start the manager activity, gather each tab's RecyclerView keyed by list type, and open
 * a task by tapping its row, so the details activity gets the exact intent the list started. Each
 * test first logs in the seeded user and clears the shared snackbar records. Many steps call
 * idle() before reading views or server state, so that queued work has run by then.
 */
package ch.jallevik.alpinepro.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.ui.activities.TaskDetailsActivity
import ch.jallevik.alpinepro.ui.activities.TaskManagerActivity
import ch.jallevik.alpinepro.ui.adapters.TaskListAdapter
import ch.jallevik.alpinepro.ui.adapters.TaskResponsibleAdapter
import ch.jallevik.alpinepro.ui.fragments.TaskMapFragment
import ch.jallevik.alpinepro.ui.fragments.TasksListFragment
import ch.jallevik.alpinepro.utils.Helpers
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The list of each tab by its list type: 1 requests, 2 assigned to me, 3 all. */
fun lists(activity: TaskManagerActivity): Map<Int, RecyclerView> {
    // idle() runs before the fragments are read. The key is each TasksListFragment's list type
    // argument; a second fragment with the same type would replace the first one in the map.
    idle()
    return activity.supportFragmentManager.fragments.filterIsInstance<TasksListFragment>().associate {
        it.requireArguments().getInt(TasksListFragment.extraTasksListType) to it.requireView().findViewById<RecyclerView>(R.id.tasks_list_recycler_view)
    }
}

/**
 * The ids come in adapter order. The `!!` throws if the adapter holds no task list yet. Task i
 * shows at adapter position i + 1, because position 0 is the search row.
 */
fun ids(list: RecyclerView) = (list.adapter as TaskListAdapter).tasks!!.map { it.id }

/**
 * setup() takes the activity through create, start and resume. The controller is returned so that
 * a test can later pause and resume it.
 */
fun manager() = Robolectric.buildActivity(TaskManagerActivity::class.java).setup()

/** A task row of the "all" tab tapped, or with no id the add button: the details screen as the list starts it. */
fun openTask(id: String?, manager: TaskManagerActivity = manager().get()): TaskDetailsActivity {
    // With no id, the add button starts the details screen for a new task.
    if (id == null) manager.findViewById<View>(R.id.tasks_create).performClick() else {
        val all = lists(manager)[3]!!
        // The offset of one skips the search row. For "11" in ["15","14","13","12","11"], indexOf
        // gives 4, so position 5. An unknown id gives -1 and so position 0, which taps the search
        // row.
        val position = ids(all).indexOf(id) + 1
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the row is scrolled into view and laid out first.
        all.scrollToPosition(position)
        idle()
        all.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
    // nextStartedActivity takes the intent the list started, so the details activity is built with
    // the same extras the app passed.
    return Robolectric.buildActivity(TaskDetailsActivity::class.java, shadowOf(manager).nextStartedActivity).setup().get().also { idle() }
}

/** The task lists and the task details. */
@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * Kotlin puts the annotation on the getter because JUnit reads rules from a public field or
     * method.
     */
    @get:Rule
    val backend = BackendRule()

    @Before
    fun logIn() {
        logInSeededUser(backend)
        // The snackbar manager outlives each test: a snackbar an earlier test left showing would queue the next one,
        // which the manager holds only weakly, so a collection could drop it unseen.
        val manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        // getInstance is static, so it is invoked with a null receiver.
        val instance = manager.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (record in listOf("currentSnackbar", "nextSnackbar")) manager.getDeclaredField(record).apply { isAccessible = true }.set(instance, null)
    }

    /**
     * Position 0 of every tab is the search row, not a task.
     */
    private fun searchRow(list: RecyclerView): View = list.findViewHolderForAdapterPosition(0)!!.itemView

    @Test
    fun theTabsListTheBackendsTasksByTheirRuleAndSearchSortRefreshAndAddWork() {
        val activity = manager().get()
        var lists = lists(activity)
        assertEquals(listOf("15", "14"), ids(lists[1]!!))
        assertEquals(listOf("11"), ids(lists[2]!!))
        // The "all" tab lists every seeded task, ordered here as 15 down to 11; the other two tabs
        // hold subsets of it.
        assertEquals(listOf("15", "14", "13", "12", "11"), ids(lists[3]!!))

        // search by description or tag
        val all = lists[3]!!
        // The query is upper case while the matching text is not, so this also shows that the
        // search ignores case.
        searchRow(all).findViewById<EditText>(R.id.item_task_search_edit_text).setText("FENCE")
        searchRow(all).findViewById<View>(R.id.item_task_search_accept).performClick()
        // The lists are fetched again before the check.
        assertEquals(listOf("13", "12"), ids(lists(activity)[3]!!))

        // sort by priority
        searchRow(all).findViewById<View>(R.id.item_task_search_cancel).performClick()
        searchRow(all).findViewById<View>(R.id.item_task_search_expand).performClick()
        searchRow(all).findViewById<CheckBox>(R.id.item_task_search_sort_by_priority).performClick()
        lists = lists(activity)
        // Priorities come out highest first, which shows the sort is descending.
        assertEquals(listOf(2, 2, 1, 1, 0), (lists[3]!!.adapter as TaskListAdapter).tasks!!.map { it.priority })
        assertTrue(searchRow(lists[3]!!).findViewById<CheckBox>(R.id.item_task_search_sort_by_priority).isChecked)

        // pull to refresh reloads from the backend
        backend.server.state.tasks.first { it["Id"] == "11" }["Description"] = "Signs ordered"
        // Each RecyclerView's parent is the tab's SwipeRefreshLayout, which pull() reaches through
        // its listener.
        pull(lists[2]!!.parent as SwipeRefreshLayout)
        // Tab 2 holds only task 11, so index 0 is that task.
        assertEquals("Signs ordered", (lists(activity)[2]!!.adapter as TaskListAdapter).tasks!![0].description)

        // the add button opens a new task
        activity.findViewById<View>(R.id.tasks_create).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TaskDetailsActivity::class.java.name, started.component?.className)
        // The new task carries an empty id, which marks it as not yet stored.
        assertTrue(started.getBooleanExtra("ExtraIsNewlyCreatedKey", false))
        assertEquals("", started.getParcelableExtra<Task>("ExtraTaskKey")!!.id)
    }

    @Test
    fun aLoadTheBackendRefusesShowsItsMessage() {
        val activity = manager().get()
        // the password was changed elsewhere since the lists were loaded
        backend.server.state.users.first { it["Email"] == EMAIL }["Password"] = "changed"
        // one reload: Rx runs each load at once here, so the first loads of the tabs can't supersede each other as they do
        // on a device, and each would show its own snackbar, queued behind the one before
        pull(lists(activity)[2]!!.parent as SwipeRefreshLayout)
        idle()
        // The safe calls turn a missing snackbar into a null, so the assertion fails with a
        // message instead of a NullPointerException.
        assertEquals(activity.getString(R.string.error_http_unauthorized), activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString())
    }

    /**
     * Returns null once a task is gone from the backend, which is what the delete check relies on.
     */
    private fun task(id: String) = backend.server.state.tasks.firstOrNull { it["Id"] == id }

    /**
     * Every child must be a Button, or the cast throws. first() throws if no button shows the
     * text.
     */
    private fun tap(container: ViewGroup, text: String) =
        (0 until container.childCount).map { container.getChildAt(it) as Button }.first { it.text == text }.performClick()

    @Test
    fun anOpenedTaskShowsItsValuesAndItsEditsAreSavedAtTheBackendAndShownInTheList() {
        val manager = manager()
        val details = openTask("11", manager.get())
        assertEquals("Replace the signs at the Kamm lift", details.findViewById<EditText>(R.id.task_details_description).text.toString())
        assertEquals("Lat: 47.2654°, Lng: 11.3931°", details.findViewById<TextView>(R.id.task_details_location).text)
        assertEquals(1, details.findViewById<RecyclerView>(R.id.task_details_attachments).adapter!!.itemCount)
        // Position 1 of the history list is the entry that is checked here.
        val history = details.findViewById<RecyclerView>(R.id.task_details_history).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("01.12.2024 08:16, Luca Rossi", history.findViewById<TextView>(R.id.task_details_history_date_owner).text)
        assertEquals("Task assigned", history.findViewById<TextView>(R.id.task_details_history_text).text)
        assertTrue((details.findViewById<ViewGroup>(R.id.task_details_comments).getChildAt(0) as TextView).text.endsWith("Signs are in the store room"))

        details.findViewById<EditText>(R.id.task_details_description).setText("Replace all signs")
        // Spinner positions are stored as numbers: priority position 0 is saved as 0 and state
        // position 1 as 1.
        details.findViewById<Spinner>(R.id.task_details_priority).setSelection(0)
        details.findViewById<Spinner>(R.id.task_details_state).setSelection(1)
        // DatePickerDialog months start at zero, so updateDate(2025, 0, 15) becomes "2025-01-15".
        details.findViewById<View>(R.id.task_details_due_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 0, 15) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        details.findViewById<View>(R.id.task_details_due_time).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val responsible = details.findViewById<Spinner>(R.id.task_details_responsible)
        // The position is found by the entry's first name; first() throws if "Rescue team" is not
        // offered.
        responsible.setSelection((0 until responsible.count).first { (responsible.getItemAtPosition(it) as TaskResponsibleAdapter.User).firstName == "Rescue team" })
        // Adding "avalanche" and "snow" and tapping "signs" off the task's own tags leaves
        // "lift,avalanche,snow" at save.
        tap(details.findViewById(R.id.task_details_popular_tags), "avalanche")
        details.findViewById<EditText>(R.id.task_details_tag_input).setText("snow")
        details.findViewById<View>(R.id.task_details_tag_add).performClick()
        tap(details.findViewById(R.id.task_details_tags), "signs")
        // idle() lets the tag changes settle before save reads the form.
        idle()
        details.findViewById<View>(R.id.task_details_save).performClick()

        assertTrue(details.isFinishing)
        val saved = task("11")!!
        assertEquals(listOf("Replace all signs", 0L, 1L, "2025-01-15T14:30:00", "lift,avalanche,snow"),
            listOf(saved["Description"], saved["Priority"], saved["TaskState"], saved["DueDate"], saved["Tags"]))
        // The backend stores the responsible as a map with Long numbers, which is why the expected
        // values are 2L and 1L.
        assertEquals(mapOf("Id" to 2L, "Name" to "Rescue team", "Type" to 1L), saved["ResponsibleModel"])
        // Pause and resume make the manager show fresh lists. Tab 2 is then empty because task 11
        // now belongs to the Rescue team.
        manager.pause().resume()
        val lists = lists(manager.get())
        assertEquals(listOf<String>(), ids(lists[2]!!))
        assertEquals("Replace all signs", (lists[3]!!.adapter as TaskListAdapter).tasks!!.first { it.id == "11" }.description)
    }

    @Test
    fun aNewTaskWithATappedLocationIsCreated() {
        // A null id goes through the add button of a newly built manager.
        val details = openTask(null)
        // A task that was never saved offers no delete button.
        assertEquals(View.GONE, details.findViewById<View>(R.id.task_details_delete).visibility)
        details.findViewById<EditText>(R.id.task_details_description).setText("Mark the new trail")
        // single() requires exactly one map fragment on the screen.
        val map = details.supportFragmentManager.fragments.filterIsInstance<TaskMapFragment>().single()
        (map.childFragmentManager.findFragmentById(R.id.task_details_map) as SupportMapFragment).getMapAsync { it.onMapClickListener.onMapClick(LatLng(46.5, 7.25)) }
        idle()
        assertEquals("Lat: 46.5°, Lng: 7.25°", details.findViewById<TextView>(R.id.task_details_location).text)
        details.findViewById<View>(R.id.task_details_save).performClick()

        assertTrue(details.isFinishing)
        // A created task is added at the end of the backend's list, so last() returns it.
        val created = backend.server.state.tasks.last()
        // The creator, priority 1 and state 0 are the defaults a new task gets from the logged-in
        // user and the form.
        assertEquals(listOf("Mark the new trail", "46.5", "7.25", "Anna Berger", 1L, 0L),
            listOf(created["Description"], created["Lat"], created["Lng"], created["Creator"], created["Priority"], created["TaskState"]))
        assertEquals(1L, (created["ResponsibleModel"] as Map<*, *>)["Id"])
    }

    @Test
    fun aDueDateIsSetACommentListedAnEmptyDescriptionRefusedAndCloseAndDeleteReachTheBackend() {
        val details = openTask("12")
        // a task without a due date gets one
        details.findViewById<View>(R.id.task_details_due_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 1, 3) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Helpers.getFormattedLongDate("2025-02-03T00:00:00"), details.findViewById<TextView>(R.id.task_details_due_date).text)
        details.findViewById<EditText>(R.id.task_details_comment_input).setText("Fence is fine")
        details.findViewById<View>(R.id.task_details_comment_add).performClick()
        // The comment reaches the backend as soon as it is added, without pressing save.
        assertEquals("Fence is fine", (task("12")!!["Comments"] as List<Map<String, Any>>).single()["Description"])
        assertTrue((details.findViewById<ViewGroup>(R.id.task_details_comments).getChildAt(0) as TextView).text.startsWith("Anna Berger, "))

        details.findViewById<EditText>(R.id.task_details_description).setText("")
        details.findViewById<View>(R.id.task_details_save).performClick()
        idle()
        assertEquals("Please enter a description", details.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        // The refused save leaves the stored description as it was.
        assertEquals("Check the avalanche fence above slope 4", task("12")!!["Description"])
        assertFalse(details.isFinishing)

        details.findViewById<View>(R.id.task_details_close).performClick()
        // Close stores state 1 and then finishes the screen.
        assertEquals(1L, task("12")!!["TaskState"])
        assertTrue(details.isFinishing)
        // Task 13 is opened from a newly built manager, and delete removes it from the backend.
        openTask("13").apply { findViewById<View>(R.id.task_details_delete).performClick() }
        assertNull(task("13"))
    }

    /** A pull ends in the layout's refresh listener once its spinner settles; Robolectric runs no view animation, so the test calls it. */
    private fun pull(layout: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
