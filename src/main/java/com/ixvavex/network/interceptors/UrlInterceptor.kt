package com.ixvavex.network.interceptors

import com.ixvavex.network.Environment
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor in charge of handling the environments.
 *
 * @property api [Environment] [InterceptorProvider] that provides all the necessary info about the
 *           request.
 */
class UrlInterceptor(private val api: Environment, private val provider: InterceptorProvider) : Interceptor {

    private val serviceHttpUrl: HttpUrl
        get() = HttpUrl.parse(provider.provideUrl(api)) ?: throw Exception("Invalid URL")

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read once so the host comes from a single provider call.
        val url = serviceHttpUrl
        val original = chain.request()
        val requestUrl = original.url()
        val urlBuilder = requestUrl.newBuilder()
        // Only the host is replaced; scheme, port, path and query stay as the original request had
        // them.
        urlBuilder.host(url.host() ?: throw Exception("Invalid URL"))

        val request = original.newBuilder()
                .url(urlBuilder.build())
                .build()

        return chain.proceed(request)
    }
}
