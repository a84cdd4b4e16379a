package unnamed

import br.com.dalrinex.kradio.model.ListStations
import retrofit2.Response
import retrofit2.http.GET as HttpGet
import retrofit2.http.Query as QueryParam

interface PainelApi {
    /**
     * Sends packageName as pkg; the Response is returned without unwrapping.
     */
    @HttpGet("api.php?")
    suspend fun fetchStations(@QueryParam("pkg") packageName: String) : Response<ListStations>
}
