package unnamed

import br.com.dalrinex.kradio.model.ListCovers
import retrofit2.Response
import retrofit2.http.GET as HttpGet
import retrofit2.http.Query as QueryParam

interface ItunesApi {
    /**
     * limit is sent as a string query value; the Response is returned as is.
     */
    @HttpGet("search")
    suspend fun searchCovers(@QueryParam("term") searchTerm: String,
                     @QueryParam("limit") limitNullable: String) : Response<ListCovers>
}
