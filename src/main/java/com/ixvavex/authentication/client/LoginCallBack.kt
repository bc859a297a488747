/*
 * Receives a login's progress: a start signal for each Loading state, then either the signed-in
 * user or a ClipError code.
 */
package com.ixvavex.authentication.client

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode

interface LoginCallBack {
    fun onLoginStart()
    fun onLoginSuccess(user: User)
    fun onLoginError(code: StatusCode.ClipError)
}
