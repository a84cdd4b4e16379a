/*
 * Declares a suspending Retrofit call that fetches ListStations, sending the package name as the
 * pkg query parameter.
 */
package unnamed

import br.com.dalrinex.kradio.model.ListStations
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface PainelApi {
    @GET("api.php?")
    suspend fun fetchStations(@Query("pkg") packageName: String) : Response<ListStations>
}
