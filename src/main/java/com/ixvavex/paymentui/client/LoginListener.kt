package com.ixvavex.paymentui.client

import com.ixvavex.common.StatusCode

/**
 * Receives the outcome of ClipApi.login. Failures carry a ClipError status code instead of an
 * exception.
 */
interface LoginListener {

    /**
     * Called when login process was successful
     */
    fun onLoginSuccess()
    /**
     * Called if a logging process fails
     *
     * @param statusCode Error describing why the login failed
     */
    fun onLoginFailed(statusCode: StatusCode.ClipError)
}
