/*
 * Assembles OkHttp clients in three steps. Both public builders choose the application
 * interceptors: UrlInterceptor, plus HeaderInterceptor for buildClient. setUpOkHttp then adds the
 * network interceptors, and buildInternalClient applies TLS setup, 30-second write and read
 * timeouts, the optional cache and all interceptors in order.
 */
package com.ixvavex.network

import com.ixvavex.network.extensions.setupTLS
import com.ixvavex.network.interceptors.HeaderInterceptor
import com.ixvavex.network.interceptors.InterceptorProvider
import com.ixvavex.network.interceptors.UrlInterceptor

import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object ClientBuilder {

    fun buildClient(
        api: Environment,
        provider: InterceptorProvider,
        externalNetworkInterceptors: List<Interceptor>? = null,
        cache: Cache? = null,
        allowLoggingInterceptor: Boolean = false
    ): OkHttpClient {
        // OkHttp runs application interceptors in the order they are added, so UrlInterceptor runs
        // before HeaderInterceptor on each call.
        val interceptors = arrayListOf(
            UrlInterceptor(api, provider),
            HeaderInterceptor(provider)
        )
        return setUpOkHttp(
            interceptors,
            externalNetworkInterceptors,
            cache,
            allowLoggingInterceptor
        )
    }

    fun externalClient(
        api: Environment,
        provider: InterceptorProvider,
        externalNetworkInterceptors: List<Interceptor>? = null,
        cache: Cache? = null,
        allowLoggingInterceptor: Boolean = false
    ): OkHttpClient {
        val interceptors = arrayListOf(
            UrlInterceptor(api, provider)
        )
        return setUpOkHttp(
            interceptors,
            externalNetworkInterceptors,
            cache,
            allowLoggingInterceptor
        )
    }

    private fun setUpOkHttp(
        interceptors: List<Interceptor>,
        externalNetworkInterceptors: List<Interceptor>? = null,
        cache: Cache? = null,
        allowLoggingInterceptor: Boolean
    ): OkHttpClient {
        val networkInterceptors = arrayListOf<Interceptor>()
        // With logging off, networkInterceptors stays empty, so any external network interceptors
        // passed in are not added either. They are only installed together with body-level
        // logging.
        if (allowLoggingInterceptor) {
            networkInterceptors.addAll(
                listOf(
                    HttpLoggingInterceptor { message -> println("\t\t $message") }
                        .setLevel(HttpLoggingInterceptor.Level.BODY)
                )
            )
            externalNetworkInterceptors?.apply {
                networkInterceptors.addAll(this)
            }
        }

        return buildInternalClient(
            interceptors = interceptors,
            networkInterceptors = networkInterceptors,
            cache = cache
        )
    }

    private fun buildInternalClient(
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        cache: Cache? = null
    ): OkHttpClient {

        return OkHttpClient.Builder().apply {
            setupTLS()
            writeTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            cache?.let { cache(it) }
            // Application interceptors run once per call. Network interceptors run once per
            // network request and are skipped for responses served from the cache.
            interceptors.forEach { addInterceptor(it) }
            networkInterceptors.forEach { addNetworkInterceptor(it) }
        }.build()
    }
}
