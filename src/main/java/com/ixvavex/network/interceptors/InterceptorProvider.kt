/*
 * Supplies the interceptors with the base URL for each environment and with per-request header
 * values.
 */
package com.ixvavex.network.interceptors

import com.ixvavex.network.Environment
import com.ixvavex.network.model.RequestInfo

interface InterceptorProvider {

    fun provideUrl(api: Environment): String
    fun provideRequestInfo(): RequestInfo
}
