/*
 * Adds headers to every outgoing OkHttp request, reading a fresh RequestInfo from the provider on
 * each call so that changes to the token or tracking id apply to the next request.
 */
package com.ixvavex.network.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(
        private val provider: InterceptorProvider
) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val requestInfo = provider.provideRequestInfo()

        val original = chain.request()
        val requestBuilder = original.newBuilder()

        // Request customization: add request headers
        if (original.header("Accept") == null){
            // Only set when the caller left Accept unset, so an explicit per-request value wins.
            requestBuilder.addHeader("Accept", requestInfo.acceptHeader)
        }

        requestBuilder.addHeader("User-Agent", requestInfo.userAgent)

        requestInfo.accessToken?.apply {
            // An empty token is skipped just like null, so no blank Authorization header is sent.
            if(length > 0) {
                requestBuilder.addHeader("Authorization", this)
            }
        }

        requestInfo.trackingId?.apply {
            requestBuilder.addHeader("id-mdc", this)
        }

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
