/*
 * Builds the Retrofit service for the search API. It uses an OkHttp client with long timeouts and
 * a logging interceptor, Gson body conversion, and a base URL that a system property can override.
 * Callers reach it only through itunesService.
 */
package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ItunesApiProvider {
    private fun createLogInterceptor(): HttpLoggingInterceptor =
            HttpLoggingInterceptor().apply {
                // NONE keeps the interceptor in the chain but logs nothing; raising the level
                // turns request logging on without other changes.
                level = HttpLoggingInterceptor.Level.NONE
            }

    private fun createHttpClient(): OkHttpClient =
            with(OkHttpClient.Builder()) {
                addInterceptor(createLogInterceptor())
                connectTimeout(120, TimeUnit.SECONDS)
                readTimeout(120, TimeUnit.SECONDS)
                writeTimeout(90, TimeUnit.SECONDS)

                build()
            }

    /**
     * This is a getter, not a stored field, so every read builds a new OkHttpClient, Retrofit
     * instance and service proxy; callers that reuse it should keep the returned value.
     */
    val itunesService: ItunesApi
        get() = Retrofit.Builder()
                .baseUrl(System.getProperty("kradio.itunes.url", "https://itunes.apple.com/"))
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ItunesApi::class.java)
}
