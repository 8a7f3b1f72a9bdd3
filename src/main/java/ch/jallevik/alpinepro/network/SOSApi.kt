/*
 * Retrofit calls for the SOS feature of a tenant, each taking the Authorization header value as a
 * string. Position batches, report forwarding and reprojection use plain GET or POST. The message
 * format and its translation dictionary are read as models. Messages are created with a multipart
 * POST and edited with a multipart PUT, with text fields sent as separate RequestBody parts and
 * attachments as file parts.
 */
package ch.jallevik.alpinepro.network

import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageModel
import ch.jallevik.alpinepro.models.SOSMessageTranslationFormat
import ch.jallevik.alpinepro.models.SOSReprojectedLocation
import ch.jallevik.alpinepro.models.SOSRequestEvents
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Api Responsible for SOS.
 */

interface SOSApi {

    @POST("/{tenant}/mobile/sos/send/positions")
    fun syncLocations(@Header("Authorization")token:String, @Path("tenant") tenant: String, @Body data : List<SOSRequestEvents>) : Observable<ResponseBody>

    /**
     * A GET carries the forward request, with the message id only in the path.
     */
    @GET("/{tenant}/mobile/sos/forwardmessage/{messageId}")
    fun sendReport(@Header("Authorization")token:String, @Path("tenant") tenant: String, @Path("messageId") messageId: String) : Observable<ResponseBody>

    /**
     * The trailing question mark is part of the path, and Retrofit appends the three queries after
     * it; the altitude argument goes out under the name elevation.
     */
    @GET("/{tenant}/mobile/sos/GetReProjectedCoordinates?")
    fun getReprojectedCoordinates(@Header("Authorization")token:String, @Path("tenant") tenant: String, @Query("longitude") longitude: Double,@Query("latitude") latitude: Double,@Query("elevation") altitude: Double) : Observable<SOSReprojectedLocation>

    @GET("/{tenant}/mobile/sos/GetMessageFormat")
    fun getMessageFormat(@Header("Authorization")token:String, @Path("tenant") tenant: String) : Observable<SOSMessageFormat>

    @GET("/{tenant}/mobile/sos/GetMessageFormatDictionary")
    fun getMessageTranslations(@Header("Authorization")token:String, @Path("tenant") tenant: String) : Observable<SOSMessageTranslationFormat?>

    /**
     * The file part list may be null, in which case Retrofit sends no file parts. The sosId
     * argument goes out as the emergencyGuid part.
     */
    @Multipart
    @POST("/{tenant}/mobile/message/create")
    fun createMessage(  @Header("Authorization")token:String, @Path("tenant") tenant: String?, @Part filesBites : List<MultipartBody.Part>? ,
                        @Part("description") descriptionText : RequestBody, @Part("emergencyGuid") sosId : RequestBody,
                        @Part("lat") lat : RequestBody, @Part("lon") lng : RequestBody): Observable<SOSMessageModel>

    /**
     * Unlike createMessage, the edit names the message in the path and sends no emergencyGuid
     * part.
     */
    @Multipart
    @PUT("/{tenant}/mobile/message/edit/{id}")
    fun updateMessage(@Header("Authorization")token:String, @Path("tenant") tenant: String?, @Path("id") messageToEdit : String,
                                  @Part filesBites : List<MultipartBody.Part>?, @Part("description") descriptionText: RequestBody,
                                  @Part("lat") lat : RequestBody, @Part("lon") lng : RequestBody): Observable<SOSMessageModel>
}
