/*
 * Caches one KdsApiService built for the most recently requested base URL and rebuilds it only
 * when that URL changes. Every service shares one OkHttpClient with fixed timeouts and basic
 * logging, plus a lenient Gson.
 */
package com.obsalix.kitchen.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Cache key and its service, read and written only inside the synchronized getService.
     */
    private var currentBaseUrl: String? = null
    private var currentService: KdsApiService? = null

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .build()
    }

    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    @Synchronized
    fun getService(baseUrl: String): KdsApiService {
        val finalUrl = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        if (currentService == null || currentBaseUrl != finalUrl) {
            currentBaseUrl = finalUrl
            currentService = Retrofit.Builder()
                .baseUrl(finalUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(KdsApiService::class.java)
        }
        return currentService!!
    }
}
