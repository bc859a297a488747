/*
 * States ClipLoginViewModel passes to consume. ContinueWithCredentials follows a passed network
 * check, ContinueWithLogin carries validated credentials, and the login callback yields
 * LoadingLogin, TokenSuccess or ShowAuthenticationError, which also reports no network.
 */
package com.ixvavex.core_ui.arch

import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.UiState

sealed class UiLoginState: UiState {
    object ContinueWithCredentials: UiLoginState()
    data class ContinueWithLogin(val email: String, val password: String): UiLoginState()
    object LoadingLogin: UiLoginState()
    data class ShowValidationError(val error: AuthError): UiLoginState()
    data class ShowAuthenticationError(val error: StatusCode.ClipError): UiLoginState()
    data class TokenSuccess(val user: User): UiLoginState()
}
