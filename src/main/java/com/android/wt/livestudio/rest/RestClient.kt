/*
 * Builds Retrofit clients for the same ApiService interface against two base URLs. Both clients
 * share one header-level logging interceptor and one lenient Gson converter. getWTService adds an
 * interceptor that sets JSON and origin headers, while getSyncService sends requests as they are
 * built. Each call to either factory creates a new OkHttpClient and Retrofit instance.
 */
package com.android.wt.livestudio.rest

import com.android.wt.livestudio.util.AU
import com.android.wt.livestudio.util.BU
import com.android.wt.livestudio.util.sncshrsvan
import com.google.gson.GsonBuilder
import java.net.SocketTimeoutException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RestClient {

    companion object {

        // Response bodies carry tokens, so only headers are logged
        private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.HEADERS)

        /**
         * The date pattern applies only to Date fields. Lenient mode lets Gson accept slightly
         * malformed JSON, such as unquoted names.
         */
        private val converterFactory = GsonConverterFactory.create(
            GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS")
                .setLenient()
                .create()
        )

        /**
         * The header interceptor is added before the logging one, so the logged headers include
         * the ones it sets.
         */
        fun getWTService(): ApiService =
            Retrofit.Builder()
                .baseUrl(BU)
                .addConverterFactory(converterFactory)
                .client(
                    OkHttpClient
                        .Builder()
                        .addInterceptor { chain ->
                            headerInterceptor(chain)
                        }
                        .addInterceptor(loggingInterceptor)
                        .build()
                )
                .build()
                .create(ApiService::class.java)

        /**
         * The base URL is read from sncshrsvan() on every call.
         */
        fun getSyncService(): ApiService =
            Retrofit.Builder()
                .baseUrl(sncshrsvan())
                .addConverterFactory(converterFactory)
                .client(
                    OkHttpClient.Builder()
                        .addInterceptor(loggingInterceptor)
                        .build()
                )
                .build()
                .create(ApiService::class.java)

        // Adds the JSON and origin headers; on a timeout the original request is sent once more unchanged
        private fun headerInterceptor(chain: Interceptor.Chain): Response =
            try {
                val original = chain.request()
                // header() replaces any existing value of the same name. The method and body are
                // copied, so only the headers change.
                val request = original
                    .newBuilder()
                    .header("accept", "*/*")
                    .header("content-type", "application/json")
                    .header("origin", AU)
                    .method(original.method, original.body)
                    .build()
                chain.proceed(request)
            }catch (exception: SocketTimeoutException) {
                exception.printStackTrace()
                // A second timeout here is not caught and reaches the Retrofit call.
                chain.proceed(chain.request())
            }

    }

}
