/*
 * Receives the result of a login: either the signed-in user or a ClipError status code.
 */
package com.ixvavex.authentication.client

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode

interface LoginListener {
    fun onLoginSuccess(user: User)
    fun onLoginFailed(statusCode: StatusCode.ClipError)
}
