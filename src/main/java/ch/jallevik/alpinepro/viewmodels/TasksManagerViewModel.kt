/*
 * Loads every task for a tenant through TasksManagerApi and keeps the result in assignedTasks.
 * From that result it builds filtered lists on demand: unassigned requests, open tasks of the
 * current user, and all tasks. loadTasks drives loadingVisibility while the request runs, and on
 * failure fills errorCode and errorMessage before raising shouldDisplayError. Each list getter
 * first re-sorts the stored list in place by sortingType and then filters it by searchTerm, so
 * callers set the sort type and search term, then call a getter once a load has succeeded.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.models.TaskFilter
import ch.jallevik.alpinepro.models.Tasks
import ch.jallevik.alpinepro.network.TasksManagerApi
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject

import retrofit2.HttpException

class TasksManagerViewModel : BaseViewModel() {

    companion object {
        const val TaskListTypeRequests = 1
        const val TaskListTypeAssignedToMe = 2
        const val TaskListTypeAll = 3

        /**
         * These are the values of sortingType that sortTasks reads. Any other value, or no value
         * at all, falls back to descending id, the same order as SortDefault.
         */
        const val SortDefault = 0
        const val SortByDueDate = 1
        const val SortByCreationDate = 2
        const val SortByPriority = 3
        const val SortByOpenClose = 4
    }

    @Inject
    lateinit var api: TasksManagerApi

    /**
     * Handle of the running load, kept so that a new load or onCleared can cancel it.
     */
    private var subscription: Disposable? = null
    var assignedTasks: Tasks? = null
    /**
     * Set by loadTasks and compared with each task's responsible id in getOpenTasks; it stays 0
     * until the first load.
     */
    var currentUserId: Int = 0


    var loadingVisibility: MutableLiveData<Boolean> = MutableLiveData()
    var searchTerm: MutableLiveData<String> = MutableLiveData()
    var isSearchExpanded: MutableLiveData<Boolean> = MutableLiveData()
    var sortingType: MutableLiveData<Int> = MutableLiveData()
    var shouldDisplayError: MutableLiveData<Boolean> = MutableLiveData()
    var errorCode = ErrorCodes.DEFAULT
    var errorMessage: String = ""

    fun loadTasks(email: String, password: String, tenant: String, userId: Int) {
        currentUserId = userId
        // A load still running is superseded by this one.
        subscription?.dispose()
        // The result is stored rather than published through LiveData, so screens pick it up by
        // calling one of the getters.
        subscription =
            api.getTasks(Helpers.getAuthToken(email, password), tenant, TaskFilter("", 0, 0), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    onRetrieveTasksStart()
                }
                .doOnTerminate {
                    onRetrieveTasksFinish()
                }
                .subscribe(
                    { result ->
                        onRetrieveTasksSuccess(result)
                    },
                    { error ->
                        onRetrieveTasksError(error)
                    }
                )

    }

    private fun onRetrieveTasksError(error: Throwable) {
        // The lists keep what they showed; the error is shown as the task details show theirs.
        errorMessage = error.localizedMessage ?: ""
        // Branches are tested in order, so the specific HTTP codes win over the general
        // HttpException case: a 401 gives HTTP_UNAUTHORIZED, a 500 gives HTTP_UNKNOWN, and a
        // SocketTimeoutException gives NO_CONNECTION.
        errorCode = when {
            error is HttpException && error.code() == 401 -> ErrorCodes.HTTP_UNAUTHORIZED
            error is HttpException && error.code() == 404 -> ErrorCodes.HTTP_NOT_FOUND
            error is HttpException -> ErrorCodes.HTTP_UNKNOWN
            error is UnknownHostException -> ErrorCodes.UNKNOWN_HOST
            error is ConnectException || error is SocketTimeoutException -> ErrorCodes.NO_CONNECTION
            else -> ErrorCodes.DEFAULT
        }
        shouldDisplayError.value = true
    }

    private fun onRetrieveTasksStart() {
        loadingVisibility.value = true
    }

    private fun onRetrieveTasksFinish() {
        loadingVisibility.value = false
    }

    private fun onRetrieveTasksSuccess(data: Tasks) {
        // Puts the highest id first, so ids 4, 9, 7 become 9, 7, 4; the getters sort again by
        // sortingType before use.
        if (data.tasks.size > 1) {
            data.tasks.sortByDescending { it.id }
        }

        assignedTasks = data
    }

    fun getRequestTasks(): MutableList<Task> {
        sortTasks()

        val requests = mutableListOf<Task>()
        // A missing result yields an empty list. Matching ignores case, and an empty or unset
        // search term matches every task, because tags contains the empty string.
        assignedTasks?.tasks?.forEach { task ->

            // Task state 2: request
            if (task.taskState == TaskViewModel.taskTaskStateUnassigned) {
                if (task.description?.contains(
                        searchTerm.value ?: "", true
                    ) == true || task.tags.contains(
                        searchTerm.value ?: "", true
                    )
                ) {
                    requests.add(task)
                }
            }
        }

        return requests
    }

    fun getOpenTasks(): MutableList<Task> {
        sortTasks()

        val openTasks = mutableListOf<Task>()
        assignedTasks?.tasks?.forEach { task ->
            // Task state 0: open
            if (task.taskState == TaskViewModel.taskTaskStateOpen) {
                if (task.description?.contains(
                        searchTerm.value ?: "", true
                    ) == true || task.tags.contains(
                        searchTerm.value ?: "", true
                    )
                ) {
                    // Open tasks are further limited to those whose responsible id equals
                    // currentUserId; a task with no responsible model is left out.
                    if (task.responsibleModel?.id == currentUserId)
                        openTasks.add(task)
                }
            }

        }

        return openTasks
    }

    fun getAllTasks(): MutableList<Task> {
        sortTasks()

        val allTasks = mutableListOf<Task>()
        // There is no state check here, so tasks of every state pass, subject only to the search
        // term.
        assignedTasks?.tasks?.forEach { task ->
            if (task.description?.contains(
                    searchTerm.value ?: "", true
                ) == true || task.tags.contains(
                    searchTerm.value ?: "", true
                )
            )
                allTasks.add(task)
        }

        return allTasks
    }

    fun setSortingType(sortType: Int) {
        sortingType.value = sortType
    }

    /**
     * Sorts assignedTasks.tasks in place, so the new order stays in the stored list and is seen by
     * every getter. Every key sorts descending: priorities 1, 3, 2 become 3, 2, 1, and with
     * SortByOpenClose the highest taskState comes first.
     */
    private fun sortTasks() {
        when (sortingType.value) {
            SortByDueDate -> assignedTasks?.tasks?.apply {
                if (size > 1) {
                    sortByDescending {
                        Helpers.getDateFromFormattedString(it.dueDate)
                    }
                }
            }
            SortByCreationDate -> assignedTasks?.tasks?.apply {
                if (size > 1) {
                    sortByDescending {
                        Helpers.getDateFromFormattedString(it.creationDate)
                    }
                }

            }
            SortByPriority -> assignedTasks?.tasks?.apply {
                if (size > 1) {
                    sortByDescending {
                        it.priority
                    }
                }

            }
            SortByOpenClose -> assignedTasks?.tasks?.apply {
                if (size > 1) {
                    sortByDescending {
                        it.taskState
                    }
                }
            }
            else -> assignedTasks?.tasks?.apply {
                if (size > 1) {
                    sortByDescending {
                        it.id
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops a load still in flight so that its callbacks no longer run.
        subscription?.dispose()
    }

}
