/*
 * Builds one shared Retrofit instance on the first call and returns that same instance afterwards,
 * so every service interface uses the same base URL, HTTP client and converters. The HTTP client
 * logs full request and response bodies and allows five minutes each for connect, write and read.
 */
package `in`.fendelix.util.network

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private var retrofit: Retrofit? = null

    fun getClient(): Retrofit {
        // Lenient Gson lets responses that are not strict JSON still be parsed. It is only used
        // when the instance is first created.
        val gson = GsonBuilder()
                .setLenient()
                .create()
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                    .baseUrl(ApiEndPoint.ENDPOINT_SERVER_BASE)
                    .client(okClient())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
        }
        return retrofit as Retrofit
    }

    private fun okClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        return OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .addInterceptor(interceptor)
                .build()
    }

}
