/*
 * Checks task logic with the network replaced: the sorting types applied to assigned tasks, and
 * the tag spans from Helpers.convertToTagsText. It also checks the arguments a save sends for a
 * new task and for an existing one, and the error shown when a save fails. TasksManagerApi is
 * replaced by a dynamic proxy, so saves are recorded or made to fail without a server.
 */
package ch.jallevik.alpinepro.viewmodels

import android.text.style.BackgroundColorSpan
import androidx.core.content.ContextCompat
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.models.Tasks
import ch.jallevik.alpinepro.network.TasksManagerApi
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.waitFor
import io.reactivex.Observable
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.lang.reflect.Proxy

/** The rules the task jobs rest on (the tabs and search: TasksTest): sorting, the tags text, the save request's parts and its error. */
@RunWith(RobolectricTestRunner::class)
class TaskRulesTest {

    /**
     * Only the id, description, tags, due date, creation date, priority and state vary; the other
     * fields stay fixed.
     */
    private fun task(id: String, description: String?, tags: String = "", state: Int = 0, priority: Int = 1, due: String? = null, created: String = "") =
        Task(id, description, null, due, created, "Anna Berger", null, tags, null, null, null, null, priority, state, null)

    @Test
    fun eachSortOrdersTheListDescending() {
        val model = TasksManagerViewModel()
        model.assignedTasks = Tasks(mutableListOf(task("1", "a", due = "2024-03-01T08:00:00", created = "2024-01-05T00:00:00", priority = 0, state = 1),
            task("2", "b", created = "2024-02-01T00:00:00", priority = 2, state = 0),
            task("3", "c", due = "2024-05-01T08:00:00", created = "2023-12-24T00:00:00", priority = 1, state = 2)))
        // Records the id order that each sort type from 1 to 4 gives.
        val orders = (1..4).associateWith { model.setSortingType(it); model.getAllTasks().map { task -> task.id } }
        // Type 1 sorts by due date, with task 3 latest and task 2, which has none, last. Type 2
        // sorts by creation date, type 3 by priority (2, 1, 0) and type 4 by state (2, 1, 0), all
        // descending.
        assertEquals(mapOf(1 to listOf("3", "1", "2"), 2 to listOf("2", "1", "3"), 3 to listOf("2", "3", "1"), 4 to listOf("3", "1", "2")), orders)
        model.setSortingType(0)
        // Type 0 gives 3, 2, 1, the reverse of insertion order, which here is also descending id.
        assertEquals(listOf("3", "2", "1"), model.getAllTasks().map { it.id })
    }

    @Test
    fun theTagsTextMarksEachTag() {
        val context = RuntimeEnvironment.getApplication()
        val text = Helpers.convertToTagsText(context, "lift,fence")
        // Each tag becomes a space, its name and a space, followed by two unmarked spaces: 17
        // characters for two tags.
        assertEquals(" lift    fence   ", text.toString())
        val spans = text.getSpans(0, text.length, BackgroundColorSpan::class.java)
        // The marks cover the padded tags: 0 to 6 for " lift " and 8 to 15 for " fence ".
        assertEquals(listOf(0 to 6, 8 to 15), spans.map { text.getSpanStart(it) to text.getSpanEnd(it) })
        assertEquals(ContextCompat.getColor(context, R.color.colorAccent), spans[0].backgroundColor)
        // An empty tags string gives empty text.
        assertEquals("", Helpers.convertToTagsText(context, "").toString())
    }

    /** The API call that saving the task makes, with its parts as text. */
    private fun saveCall(task: Task, configure: TaskViewModel.() -> Unit = {}): List<Any?> {
        val call = mutableListOf<Any?>()
        val model = TaskViewModel().apply { this.task = task; configure() }
        // Records the method name and every argument after the first two, with request bodies read
        // as UTF-8 text. Observable.never keeps the call from ever answering.
        model.api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TasksManagerApi::class.java)) { _, method, args ->
            call += method.name
            args.drop(2).mapTo(call) { if (it is RequestBody) Buffer().also { buffer -> it.writeTo(buffer) }.readUtf8() else it }
            Observable.never<Any>()
        } as TasksManagerApi
        model.updateTask("anna@example.org", "secret", "alpine")
        return call
    }

    @Test
    fun aNewTaskIsCreatedAndAKnownOneUpdatedWithTheirOwnParts() {
        // A new task (empty id) goes to createTask with no id part. It sends responsible U_0, null
        // latitude and longitude, the due date as the text "null", priority 1 and state 0.
        assertEquals(listOf("createTask", listOf<Any>(), "Mark the trail", "U_0", "", null, null, "null", 1, 0),
            saveCall(task("", "Mark the trail")))
        val known = task("11", "Replace signs", "lift,snow", due = "2025-01-15T14:30:00", priority = 2, state = 1).apply { latitude = "46.5"; longitude = "7.25" }
        // An existing task goes to updateTask with its id. responsibleId 2 as a group gives G_2,
        // latitude and longitude are sent as numbers, and the due date is rewritten from the
        // T-separated form into the dotted form shown.
        assertEquals(listOf("updateTask", listOf<Any>(), "11", "Replace signs", "G_2", "lift,snow", 46.5, 7.25, "15.01.2025.14:30", 2, 1),
            saveCall(known) { responsibleId = 2; responsibleIsGroup = true })
        // An update without a due date sends "" where a creation sends "null".
        assertEquals("", saveCall(task("11", "No date"))[8])
        // An empty description makes no API call at all.
        assertEquals(listOf<Any>(), saveCall(task("", "")))
    }

    @Test
    fun aSaveFailingWithoutAMessageRaisesTheDefaultError() {
        val model = TaskViewModel().apply { task = task("11", "Replace signs") }
        model.api = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TasksManagerApi::class.java)) { _, _, _ ->
            Observable.error<Any>(IOException())
        } as TasksManagerApi
        model.updateTask("anna@example.org", "secret", "alpine")
        waitFor { model.shouldDisplayError.value == true }
        // As the error has no message, the default code and an empty message are shown.
        assertEquals(listOf(ErrorCodes.DEFAULT, ""), listOf(model.errorCode, model.errorMessage))
    }
}
