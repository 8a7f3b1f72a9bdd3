/*
 * Retrofit GET of a tenant's map definition, with the tenant in the path and the user hash sent as
 * the userhash query.
 */
package ch.jallevik.alpinepro.network

import ch.jallevik.alpinepro.models.GISMapCapabilities
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Api for the map definition of a tenant.
 */
interface GISMapApi {
    @GET("/{tenant}/getmapdefinition")
    fun getCapabilities(@Path("tenant") tenant: String, @Query("userhash") userHash: String): Observable<GISMapCapabilities>

}
