/*
 * Retrofit interface for a tenant's task manager: creating, updating, searching, finishing and
 * deleting tasks, adding comments, and reading users, groups and popular tags. Each call takes the
 * Authorization header value and a nullable tenant path segment; Retrofit throws when it builds a
 * request with a null path value. Create and update are multipart POSTs to the v2 endpoints. They
 * send text fields as RequestBody parts and send coordinates, priority and state as plain values.
 */
package ch.jallevik.alpinepro.network

import ch.jallevik.alpinepro.models.Comment
import ch.jallevik.alpinepro.models.PopularTags
import ch.jallevik.alpinepro.models.Task
import ch.jallevik.alpinepro.models.TaskFilter
import ch.jallevik.alpinepro.models.TaskManagerGroups
import ch.jallevik.alpinepro.models.TaskManagerUsers
import ch.jallevik.alpinepro.models.Tasks
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface TasksManagerApi {

    /**
     * lat and lng are nullable, and Retrofit skips a null part, so a task without a location is
     * sent without those fields. The state goes out under the part name taskState.
     */
    @Multipart
    @POST("/{tenant}/mobile/task/create/v2")
    fun createTask(  @Header("Authorization")token:String, @Path("tenant") tenant: String?, @Part files : List<MultipartBody.Part>,
                     @Part("description") descriptionText : RequestBody, @Part("responsibleText") assignedToText : RequestBody,
                     @Part("tags") tags : RequestBody, @Part("lat") lat : Double?,
                     @Part("lng") lng : Double?, @Part("duedate") due : RequestBody,
                     @Part("priority") priority : Int, @Part("taskState") state : Int): Observable<Task>

    /**
     * Same parts as createTask plus the id, except that the state goes out under the part name
     * state rather than taskState.
     */
    @Multipart
    @POST("/{tenant}/mobile/task/update/v2")
    fun updateTask(  @Header("Authorization")token:String, @Path("tenant") tenant: String?, @Part files : List<MultipartBody.Part>,
                     @Part("id") taskId : RequestBody,
                     @Part("description") descriptionText : RequestBody, @Part("responsibleText") assignedToText : RequestBody,
                     @Part("tags") tags : RequestBody, @Part("lat") lat : Double?,
                     @Part("lng") lng : Double?, @Part("duedate") due : RequestBody,
                     @Part("priority") priority : Int, @Part("state") state : Int): Observable<Task>

    /**
     * Reads the users offered as responsible; getTaskManagerUsers reads another endpoint into the
     * same TaskManagerUsers type.
     */
    @GET("/{tenant}/mobile/task/availableresponsibleusers")
    fun getTaskManagerAvailableResponsibleUsers(@Header("Authorization")token:String, @Path("tenant") tenant: String?) : Observable<TaskManagerUsers>

    @GET("/{tenant}/mobile/task/groups")
    fun getTaskManagerGroups(@Header("Authorization")token:String, @Path("tenant") tenant: String?) : Observable<TaskManagerGroups>

    @GET("/{tenant}/mobile/task/tags")
    fun getPopularTags(@Header("Authorization")token:String, @Path("tenant") tenant: String?) : Observable<PopularTags>

    @POST("/{tenant}/mobile/comment/create/{taskid}")
    fun addComment(@Header("Authorization")token:String, @Path("tenant") tenant: String?, @Path("taskid") taskId: String, @Body comment: Comment) : Observable<Comment>

    /**
     * Finishing is a PUT with no body; the task id appears only in the path.
     */
    @PUT("/{tenant}/mobile/task/finish/{taskid}")
    fun closeTask(@Header("Authorization")token:String, @Path("tenant") tenant: String?, @Path("taskid") taskId: String) : Observable<ResponseBody?>

    @DELETE("/{tenant}/mobile/task/delete/{taskid}")
    fun deleteTask(@Header("Authorization")token:String, @Path("tenant") tenant: String?, @Path("taskid") taskId: String) : Observable<ResponseBody?>

    /**
     * A POST with the filter as the body and managed as a query parameter; the matches come back
     * as one Tasks object.
     */
    @POST("/{tenant}/mobile/task/search")
    fun getTasks(@Header("Authorization")token:String, @Path("tenant") tenant: String?, @Body filter: TaskFilter, @Query("managed") managed: Boolean) : Observable<Tasks>

    @GET("/{tenant}/mobile/task/users")
    fun getTaskManagerUsers(@Header("Authorization")token:String, @Path("tenant") tenant: String?) : Observable<TaskManagerUsers?>

}
