/*
 * Retrofit calls for a tenant's vehicle tracking: one lists the vehicles and one posts a batch of
 * light request events. Both take the Authorization header value as given.
 */
package ch.jallevik.alpinepro.network

import ch.jallevik.alpinepro.models.FleetLightRequestEvent
import ch.jallevik.alpinepro.models.FleetLightVehicle
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Api for the FleetLight
 */
interface FleetLightApi {
    @GET("/{tenant}/mobile/tracking/vehicles")
    fun getVehiclesList(@Header("Authorization")token:String,@Path("tenant") tenant: String): Observable<List<FleetLightVehicle>>

    /**
     * The reply stays a raw ResponseBody, so callers get no parsed model.
     */
    @POST("/{tenant}/mobile/tracking/sendLightRequests")
    fun syncLocations(@Header("Authorization")token:String, @Path("tenant") tenant: String, @Body data : List<FleetLightRequestEvent>) : Observable<ResponseBody>
}
