/*
 * Owns an Api for one URL. Each read of endpoint calls the subclass's build() and creates a new
 * Retrofit proxy of clazz.
 */
package com.ixvavex.network

import okhttp3.Cache
import okhttp3.Interceptor

import retrofit2.Retrofit

abstract class ClipServer<ENDPOINT>(
    private val clazz: Class<ENDPOINT>,
    mainUrl: String,
    externalNetworkInterceptors: List<Interceptor>? = null,
    cache: Cache? = null
) {

    val api: ApiNetwork = Api(mainUrl, externalNetworkInterceptors, cache)

    //builds the retrofit instance used to create the endpoint
    abstract fun build(): Retrofit

    val endpoint: ENDPOINT
        get() = build().create(clazz)
}
