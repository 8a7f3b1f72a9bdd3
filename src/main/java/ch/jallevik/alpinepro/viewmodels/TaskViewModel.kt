/*
 * Holds one Task being created or edited and sends its create or update, close, delete and
 * add-comment requests, plus lookups for popular tags, groups and responsible users, through
 * TasksManagerApi. Each request runs on the RxJava io scheduler, and its result is handled on the
 * Android main thread. Results reach the UI only through MutableLiveData flags set to true. Every
 * failure goes through onError, which fills errorCode and errorMessage before raising
 * shouldDisplayError. task must be assigned before any request or tag helper runs, because it is
 * lateinit, and onCleared disposes the stored subscriptions.
 */
package ch.jallevik.alpinepro.viewmodels

import androidx.lifecycle.MutableLiveData

import ch.jallevik.alpinepro.models.Comment
import ch.jallevik.alpinepro.models.PopularTags
import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.models.TaskManagerGroups
import ch.jallevik.alpinepro.models.TaskManagerUsers
import ch.jallevik.alpinepro.network.TasksManagerApi
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.base.BaseViewModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.inject.Inject

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.HttpException

/**
 * api is field-injected and lateinit, so the injection must happen before any request method is
 * called, or Kotlin throws UninitializedPropertyAccessException.
 */
class TaskViewModel : BaseViewModel() {

    // region injections

    @Inject
    lateinit var api: TasksManagerApi

    // endregion

    // region members

    lateinit var popularTags: PopularTags
    /**
     * Stays null until getTaskManagerGroups succeeds; it is then replaced by the server response
     * with its groups sorted by name.
     */
    var taskManagerGroups: TaskManagerGroups? = null
    /**
     * Stays null until getTaskManagerAvailableResponsibleUsers succeeds; it then holds the
     * response with its users sorted by name.
     */
    var taskManagerAvailableResponsibleUsers: TaskManagerUsers? = null

    /**
     * Subscriptions
     */
    private var apiCreateTaskSubscription: Disposable? = null
    /**
     * Each field keeps only the latest Disposable of its request kind, and onCleared disposes
     * whatever each one holds at that moment.
     */
    private var apiCloseTaskSubscription: Disposable? = null
    private var apiDeleteTaskSubscription: Disposable? = null
    private var apiAddCommentSubscription: Disposable? = null
    private var apiGetPopularTagsSubscription: Disposable? = null
    private var apiGetTaskManagerGroupsSubscription: Disposable? = null
    private var apiGetTaskManagerAvailableResponsibleUsersSubscription: Disposable? = null

    /**
     * Properties
     */
    lateinit var task: Task
    var isNewlyCreated = false
    /**
     * The init block sets this to true, so observers see a due date in use from the start.
     */
    var isDueDateUsed: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdateDueDate: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdateLocation: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdateToTaskLocation: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdateComments: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdateTags: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdatePopularTags: MutableLiveData<Boolean> = MutableLiveData()
    var shouldUpdateResponsible: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Set to true after a create, update, close or delete succeeds, so an observer cannot tell
     * from this flag which of those requests finished.
     */
    var isTaskUpdated: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Raised both by the empty-description check in updateTask and by onError.
     */
    var shouldDisplayError: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Stays DEFAULT until a failure, and onError changes it only for the four exception types it
     * checks, so any other error keeps the previous code.
     */
    var errorCode = ErrorCodes.DEFAULT
    var errorMessage: String = ""
    /**
     * Sent as multipart parts with both the create and the update request.
     */
    var uploadFiles: List<MultipartBody.Part> = ArrayList()
    /**
     * Both loaded flags are set to true whether the request succeeds or fails, so they mean the
     * request has finished, not that data is present.
     */
    var taskManagerGroupsAreLoaded = false
    var taskManagerAvailableResponsibleUsersAreLoaded = false
    /**
     * Combined with responsibleIsGroup into one request value: for example, group 12 is sent as
     * "G_12" and user 12 as "U_12".
     */
    var responsibleId: Long = 0
    var responsibleIsGroup: Boolean = false

    // endregion

    // region constructor

    init {
        isDueDateUsed.value = true
    }

    // endregion

    // region companions

    companion object {
        const val taskTaskStateOpen = 0
        const val taskTaskStateClosed = 1
        const val taskTaskStateUnassigned = 2
        /**
         * addTag and removeTag store task.tags as one string joined by this separator.
         */
        const val tagsSplitCharacter = ","
    }

    // endregion

    // region API calls

    /**
     * Creates a new task or updates an existing one
     */
    fun updateTask(email: String, password: String, tenant: String) {

        // A null or empty description stops the request; the error flag is raised with
        // DESCRIPTION_EMPTY, and errorMessage keeps whatever value it had.
        if (task.description.isNullOrEmpty()) {
            errorCode = ErrorCodes.DESCRIPTION_EMPTY
            shouldDisplayError.value = true

        } else {
            val createTaskObservable: Observable<Task>

            // region check if new or existing task

            if (task.id.isNullOrEmpty()) { // if this task has no id yet, create new task

                // A task without an id is created. The due date is sent as its raw toString text,
                // a null description becomes "", and latitude or longitude become null when they
                // are absent or do not parse as a Double.
                createTaskObservable = api.createTask(
                    Helpers.getAuthToken(email, password),
                    tenant, uploadFiles,
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), task.description ?: ""),
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        "${if (responsibleIsGroup) "G_" else "U_"}$responsibleId"
                    ),
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), task.tags),
                    task.latitude?.toDoubleOrNull(),
                    task.longitude?.toDoubleOrNull(),
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), task.dueDate.toString()),
                    task.priority,
                    task.taskState
                )

            } else {  // else update existing task

                // A task with an id is updated. This request adds the id as its own part, and the
                // due date first goes through Helpers.getDateTimeAsServerDateForTaskUpdate.
                createTaskObservable = api.updateTask(
                    Helpers.getAuthToken(email, password),
                    tenant, uploadFiles,
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), task.id),
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), task.description ?: ""),
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        "${if (responsibleIsGroup) "G_" else "U_"}$responsibleId"
                    ),
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"), task.tags),
                    task.latitude?.toDoubleOrNull(),
                    task.longitude?.toDoubleOrNull(),
                    RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        Helpers.getDateTimeAsServerDateForTaskUpdate(task.dueDate.toString())
                    ),
                    task.priority,
                    task.taskState
                )
            }

            // endregion

            // region subscription

            apiCreateTaskSubscription = createTaskObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { }
                .doOnTerminate { }
                .subscribe({ task ->
                    onCreateTaskSuccess(task)
                }, { error ->
                    onError(error)
                    // The error is handled first for the UI, then reported with the method name so
                    // tracked failures can be told apart.
                    FirebaseHelper.trackHTTPError("TaskViewModel.updateTask: $error")
                })

            // endregion
        }
    }

    /**
     * Deletes a task
     */
    fun deleteTask(email: String, password: String, tenant: String) {
        // Deletes the task by task.id; success only raises isTaskUpdated and does not clear the
        // local task.
        apiDeleteTaskSubscription = api.deleteTask(
            Helpers.getAuthToken(email, password), tenant,
            task.id
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({
            onDeleteTaskSuccess()
            }, { error ->
                onError(error)
                FirebaseHelper.trackHTTPError("TaskViewModel.deleteTask: $error")
            })
    }

    /**
     * Closes a task
     */
    fun closeTask(email: String, password: String, tenant: String) {
        // Closes the task by id on the server; the local taskState is left unchanged, and success
        // only raises isTaskUpdated.
        apiCloseTaskSubscription = api.closeTask(
            Helpers.getAuthToken(email, password), tenant,
            task.id
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({
                onCloseTaskSuccess()
            }, { error ->
                onError(error)
                FirebaseHelper.trackHTTPError("TaskViewModel.closeTask: $error")
            })
    }

    /**
     * Adds a comment to a task
     */
    fun addComment(email: String, password: String, tenant: String, comment: String) {
        // Only an empty string is rejected; a comment of spaces is still sent.
        if (comment.isEmpty()) return // return if input is empty

        // Only the task id and text are filled in, and the other Comment fields are sent empty. On
        // success, the Comment returned by the server, not this local one, is added to the task.
        apiAddCommentSubscription = api.addComment(
            Helpers.getAuthToken(email, password),
            tenant,
            task.id,
            Comment("", task.id, comment, "", "")
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({ c ->
                onAddCommentSuccess(c)
            }, { error ->
                onError(error)
                FirebaseHelper.trackHTTPError("TaskViewModel.addComment: $error")
            })
    }

    /**
     * Gets popular tags
     */
    fun getPopularTags(email: String, password: String, tenant: String) {
        // On success, popularTags is replaced and shouldUpdatePopularTags is raised.
        apiGetPopularTagsSubscription = api.getPopularTags(
            Helpers.getAuthToken(email, password), tenant
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({ t ->
                onGetPopularTagsSuccess(t)
            }, { error ->
                onError(error)
                FirebaseHelper.trackHTTPError("TaskViewModel.getPopularTags: $error")
            })
    }

    /**
     * Gets tasks manager users
     */
    fun getTaskManagerAvailableResponsibleUsers(email: String, password: String, tenant: String) {
        // The loaded flag is set before the handler runs, so an observer of
        // shouldUpdateResponsible already sees it as true.
        apiGetTaskManagerAvailableResponsibleUsersSubscription = api.getTaskManagerAvailableResponsibleUsers(
            Helpers.getAuthToken(email, password), tenant
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({ u ->
                taskManagerAvailableResponsibleUsersAreLoaded = true
                onGetTaskManagerAvailableResponsibleUsersSuccess(u)
            }, { error ->
                taskManagerAvailableResponsibleUsersAreLoaded = true
                onError(error)
                FirebaseHelper.trackHTTPError("TaskViewModel.getTaskManagerAvailableResponsibleUsers: $error")
            })
    }

    /**
     * Gets tasks manager groups
     */
    fun getTaskManagerGroups(email: String, password: String, tenant: String) {
        // Uses the same pattern as the users request, and both success handlers raise
        // shouldUpdateResponsible.
        apiGetTaskManagerGroupsSubscription = api.getTaskManagerGroups(
            Helpers.getAuthToken(email, password), tenant
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { }
            .doOnTerminate { }
            .subscribe({ t ->
                taskManagerGroupsAreLoaded = true
                onGetTaskManagerGroupsSuccess(t)
            }, { error ->
                taskManagerGroupsAreLoaded = true
                onError(error)
                FirebaseHelper.trackHTTPError("TaskViewModel.getTaskManagerGroups: $error")
            })
    }

    // endregion

    // region response handling

    private fun onCreateTaskSuccess(task: Task) {
        // The task returned by the server is ignored, and the local task is not replaced.
        isTaskUpdated.value = true
    }

    private fun onCloseTaskSuccess() {
        isTaskUpdated.value = true
    }

    private fun onDeleteTaskSuccess() {
        isTaskUpdated.value = true
    }

    private fun onAddCommentSuccess(comment: Comment) {
        // If task.comments is null, nothing is added, yet shouldUpdateComments still fires.
        task.comments?.add(comment)
        shouldUpdateComments.value = true
    }

    private fun onGetPopularTagsSuccess(tags: PopularTags) {
        // popularTags is lateinit, so reading it before this assignment throws.
        popularTags = tags
        shouldUpdatePopularTags.value = true
    }

    private fun onGetTaskManagerAvailableResponsibleUsersSuccess(users: TaskManagerUsers) {
        // Both this handler and the groups handler raise shouldUpdateResponsible, so an observer
        // can fire once per list as each one arrives.
        users.users = users.users.sortedBy { it.name }
        taskManagerAvailableResponsibleUsers = users
        shouldUpdateResponsible.value = true
    }

    private fun onGetTaskManagerGroupsSuccess(groups: TaskManagerGroups) {
        groups.groups = groups.groups.sortedBy { it.name }
        taskManagerGroups = groups
        shouldUpdateResponsible.value = true
    }

    private fun onError(error: Throwable) {
        // default error message; a throwable may carry none
        errorMessage = error.localizedMessage ?: ""

        // identify if retrofit or network error
        if (error is UnknownHostException) {
            errorCode = ErrorCodes.UNKNOWN_HOST
        } else if (error is HttpException) {
            // For an HTTP failure, the Retrofit exception's message replaces the default taken
            // above.
            errorMessage = error.localizedMessage
            // Only 401 and 404 have their own codes; for example, a 500 maps to HTTP_UNKNOWN.
            errorCode = when (error.code()) {
                401 -> ErrorCodes.HTTP_UNAUTHORIZED
                404 -> ErrorCodes.HTTP_NOT_FOUND
                else -> ErrorCodes.HTTP_UNKNOWN
            }
        } else if (error is ConnectException) {
            // A refused connection and a socket timeout both map to NO_CONNECTION.
            errorCode = ErrorCodes.NO_CONNECTION
        } else if (error is SocketTimeoutException) {
            errorCode = ErrorCodes.NO_CONNECTION
        }

        shouldDisplayError.value = true
    }

    // endregion

    // region helpers

    fun addTag(tag: String) {
        // return if input is empty
        if (tag.isEmpty()) {
            return
        }

        // add tag if not already created
        if (!task.tags.split(tagsSplitCharacter).contains(tag)) {
            // For example, adding "snow" to "" gives "snow", then "ice" gives "snow,ice". Adding
            // "snow" again leaves the string unchanged, but the update flag is still raised.
            task.tags += "${if (task.tags.isEmpty()) "" else tagsSplitCharacter}$tag"
        }

        shouldUpdateTags.value = true
    }

    /**
     * Removing "ice" from "snow,ice,rock" yields "snow,rock". Every matching entry is dropped, and
     * a tag that is not present leaves the string unchanged.
     */
    fun removeTag(tag: String) {
        // rebuild the tags without the removed one
        val tags = task.tags.split(tagsSplitCharacter)
        var updatedTags = ""
        for (t in tags) {
            if (tag != t) {
                updatedTags += "${if (updatedTags.isEmpty()) "" else tagsSplitCharacter}$t"
            }
        }
        task.tags = updatedTags

        shouldUpdateTags.value = true
    }

    // endregion

    // region lifecycle

    override fun onCleared() {
        // The base class cleanup runs first, then each request is disposed.
        super.onCleared()

        // region Unsubscribe from subscriptions
        apiCreateTaskSubscription?.dispose()
        // Disposing stops callbacks from writing LiveData after the view model is cleared, and the
        // null-safe calls skip requests that were never started.
        apiCloseTaskSubscription?.dispose()
        apiAddCommentSubscription?.dispose()
        apiDeleteTaskSubscription?.dispose()
        apiGetPopularTagsSubscription?.dispose()
        apiGetTaskManagerAvailableResponsibleUsersSubscription?.dispose()
        apiGetTaskManagerGroupsSubscription?.dispose()

        // endregion
    }

    // endregion
}
