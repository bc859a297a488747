/*
 * Receives the result of a logout: success, or failure with a ClipError code.
 */
package com.ixvavex.authentication.client

import com.ixvavex.common.StatusCode

interface LogoutListener {
    fun onLogoutSuccess()
    fun onLogoutError(errorCode: StatusCode.ClipError)
}
