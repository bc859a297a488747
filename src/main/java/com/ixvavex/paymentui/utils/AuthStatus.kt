package com.ixvavex.paymentui.utils

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode

/**
 * The SDK's session as its observers see it (Clip.addSessionObserver).
 */
sealed class AuthStatus {
    /** No session has been asked for. */
    object None : AuthStatus()
    /** The stored session is being looked up or refreshed. */
    object Refreshing : AuthStatus()
    data class Success(val user: User) : AuthStatus()
    data class Failed(val reason: StatusCode.ClipError) : AuthStatus()
}
