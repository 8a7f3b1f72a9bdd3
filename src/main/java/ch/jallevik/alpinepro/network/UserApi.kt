/*
 * Retrofit calls that register and remove a device's push messaging token for a tenant, and read
 * the account info. The device token travels as a path segment, separate from the Authorization
 * header. Both token calls return a nullable raw ResponseBody.
 */
package ch.jallevik.alpinepro.network

import ch.jallevik.alpinepro.models.AccountInfo
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Api Responsible for the user account and push notification tokens.
 */

interface UserApi {

    // FIREBASE - USER TOKEN
    @POST("/{tenant}/mobile/pushnotification/sendtoken/{token}")
    fun sendFirebaseMessagingToken(@Header("Authorization")token:String, @Path("tenant") tenant : String, @Path("token") deviceId:String): Observable<ResponseBody?>

    /**
     * Mirrors sendFirebaseMessagingToken with DELETE, so the same device id removes the
     * registration.
     */
    @DELETE("/{tenant}/mobile/pushnotification/deletetoken/{token}")
    fun deleteFirebaseMessagingToken(@Header("Authorization")token:String, @Path("tenant") tenant : String, @Path("token") deviceId:String): Observable<ResponseBody?>

    @GET("/{tenant}/mobile/Account/Info")
    fun getAccountInfo(@Header("Authorization")token:String, @Path("tenant") tenant : String): Observable<AccountInfo>

}
