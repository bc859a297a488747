/*
 * Builds Retrofit instances for one base URL. main() uses a client with UrlInterceptor and
 * HeaderInterceptor, while custom() uses one with only UrlInterceptor. Both share the same Network
 * state, converter list, optional cache and external interceptors.
 */
package com.ixvavex.network

import com.ixvavex.network.interceptors.InterceptorProvider

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Converter
import retrofit2.Retrofit

class Api(private val mainUrl: String, private val externalNetworkInterceptors: List<Interceptor>? = null, private val cache: Cache? = null) : ApiNetwork{

    override val network: Network = Network()
    override val converters: ArrayList<Converter.Factory> = arrayListOf()
    /**
     * This is a getter, so a new Environment wrapping the constructor URL is created on each
     * access.
     */
    override val environment: Environment
        get() = Environment(mainUrl)

    override fun addConverters(converters: List<Converter.Factory>) {
        // Converters only affect Retrofit instances built after this call, because build() reads
        // the list at build time.
        this.converters.addAll(converters)
    }

    override fun main(allowLoggingInterceptor: Boolean): Retrofit {
        val externalClient: OkHttpClient = ClientBuilder.buildClient(
            environment, network, externalNetworkInterceptors, cache, allowLoggingInterceptor
        )
        return build(externalClient)
    }

    override fun custom(allowLoggingInterceptor: Boolean): Retrofit {
        val externalClient: OkHttpClient = ClientBuilder.externalClient(
            environment, network, externalNetworkInterceptors, cache, allowLoggingInterceptor
        )
        return build(externalClient)
    }

    private fun build(client: OkHttpClient): Retrofit {
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(network.provideUrl(environment))
            .client(client)

        converters.forEach {
            retrofitBuilder.addConverterFactory(it)
        }
        return retrofitBuilder.build()
    }
}
