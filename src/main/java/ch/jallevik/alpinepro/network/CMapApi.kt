/*
 * Retrofit interface with two calls: a GET of a static capabilities JSON file and a multipart POST
 * that uploads one picture part.
 */
package ch.jallevik.alpinepro.network

import ch.jallevik.alpinepro.models.CMCapabilities
import ch.jallevik.alpinepro.models.Response
import io.reactivex.Observable
import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Api for the map capabilities and the image upload.
 */
interface CMapApi {
    @GET("/data/map/static/cm_capabilities.json")
    fun getCapabilities(): Observable<CMCapabilities>

    /**
     * The access token query is fixed in the annotation's path, so every upload sends the same
     * value.
     */
    @Multipart
    @POST("/kringsalm/upload?restAccessToken=YOUR_REST_ACCESS_TOKEN")
    fun uploadImage(@Part patrolReportPicture : MultipartBody.Part): Observable<ch.jallevik.alpinepro.models.Response>

}
