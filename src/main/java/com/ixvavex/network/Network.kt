/*
 * Holds mutable request state, a RequestInfo with access token, user agent and tracking id. It
 * serves that state to the interceptors through InterceptorProvider.
 */
package com.ixvavex.network

import com.ixvavex.network.interceptors.InterceptorProvider
import com.ixvavex.network.model.RequestInfo
import com.ixvavex.network.model.TrackingType

class Network(
    private val requestInfo: RequestInfo = RequestInfo(),
    private var trackingType: TrackingType = TrackingType.Clip
) : InterceptorProvider {

    fun updateAccessToken(accessToken: String?) {
        requestInfo.accessToken = accessToken
    }
    fun updateUserAgent(userAgent: String) {
        requestInfo.userAgent = userAgent
    }

    fun resetTrackingId() {
        // Replaces the id with a fresh one from the current tracking type, whereas clearTrackingId
        // sets it to null.
        requestInfo.trackingId = trackingType.generateTrackingId()
    }

    fun clearTrackingId() {
        requestInfo.trackingId = null
    }

    val trackingId: String?
        get() = requestInfo.trackingId

    override fun provideRequestInfo(): RequestInfo = requestInfo

    override fun provideUrl(api: Environment): String = api.mainUrl
}
