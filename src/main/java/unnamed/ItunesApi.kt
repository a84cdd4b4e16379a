/*
 * Declares a suspending Retrofit search call that sends term and limit as query parameters and
 * returns the raw ListCovers Response.
 */
package unnamed

import br.com.dalrinex.kradio.model.ListCovers
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface ItunesApi {
    @GET("search")
    suspend fun searchCovers(@Query("term") searchTerm: String,
                     @Query("limit") limit: String) : Response<ListCovers>
}
