/*
 * Describes a Retrofit factory whose default methods forward token, user agent and tracking id
 * changes to its shared Network. Every client built from it therefore reads the same request info.
 */
package com.ixvavex.network

import retrofit2.Converter
import retrofit2.Retrofit

interface ApiNetwork {
    val network: Network
    val environment: Environment
    val converters: ArrayList<Converter.Factory>
    val trackingId: String?
        get() = network.trackingId

    /**
     * Logging is off unless the caller passes true.
     */
    fun custom(allowLoggingInterceptor: Boolean = false): Retrofit
    fun main(allowLoggingInterceptor: Boolean = false): Retrofit

    fun addConverters(converters: List<Converter.Factory>)

    fun updateAccessToken(accessToken: String?) {
        return network.updateAccessToken(accessToken)
    }
    fun updateUserAgent(userAgent: String) {
        return network.updateUserAgent(userAgent)
    }
    fun clearTrackingId() {
        return network.clearTrackingId()
    }
    fun resetTrackingId() {
        return network.resetTrackingId()
    }
}
