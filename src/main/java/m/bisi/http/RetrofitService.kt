/*
 * Builds Retrofit instances for two hosts: one parses replies as JSON through a lenient Gson, and
 * the other returns raw strings. Each host gets its own lazily created OkHttpClient that logs
 * bodies to Timber under the "OkHttp" tag. The clients and Gson are cached only within one
 * RetrofitService instance.
 */
package m.bisi.http

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import timber.log.Timber

class RetrofitService {
    /**
     * Created on the first getClient call and reused by later calls on the same instance.
     */
    private var gson: Gson? = null
    private var client: OkHttpClient? = null
    private var clientIpayRequery: OkHttpClient? = null

    fun getClient(): Retrofit{
        val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
            message -> Timber.tag("OkHttp").d(message)
        })
        // BODY logs headers as well as full request and response bodies.
        logging.level = HttpLoggingInterceptor.Level.BODY
        // Keep the auth token out of the log output
        logging.redactHeader("Authorizationn")

        // A new logging interceptor is built on every call, but only the first one is attached,
        // because later calls reuse the cached client.
        if(client == null) {
            client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()
        }

        if (gson == null) {
            // Lenient mode lets Gson accept slightly malformed JSON instead of failing.
            gson = GsonBuilder()
                .setLenient()
                .create()
        }

        // The base URL comes from a system property with a fallback. Retrofit requires it to end
        // with "/" and throws on build otherwise.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("m.bisi.api", "https://app.example/api/"))
            .client(client!!)
            .addConverterFactory(GsonConverterFactory.create(gson!!))
            .build()
    }

    fun getIpayRequeryClient(): Retrofit{
        val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger {
                message -> Timber.tag("OkHttp").d(message)
        })
        logging.level = HttpLoggingInterceptor.Level.BODY

        if(clientIpayRequery == null){
            clientIpayRequery = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()
        }

        // The scalars converter turns the body into a String, matching the Call<String> in
        // RequireIpayInterface.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("m.bisi.ipay88", "https://payment.ipay88.co.id/"))
            .client(clientIpayRequery!!)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
    }

}
