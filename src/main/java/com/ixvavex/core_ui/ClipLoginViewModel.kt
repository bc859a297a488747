/*
 * Runs a login screen. The view sends ActionLoginState values to dispatch, which answers each with
 * a UiLoginState passed to consume, or, for the two close actions, sets the activity result and
 * finishes the activity. StartValidations checks the network, ValidateCredentials checks the
 * fields, and MakeLogin runs a ClipLoginRequest whose callback reports loading, success or error.
 * Nothing here enforces the order of these actions. lastErrorCode is the shared state: network,
 * validation and login failures write it, StartValidations resets it, and CloseLoginWithError
 * copies it into the result.
 */
package com.ixvavex.core_ui

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.LiveData

import com.ixvavex.authentication.client.ClipLoginRequest
import com.ixvavex.authentication.client.LoginCallBack
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.common_ui.extensions.isConnectedToNetwork
import com.ixvavex.core_ui.arch.ActionLoginState
import com.ixvavex.core_ui.arch.AuthError
import com.ixvavex.core_ui.arch.UiLoginState
import com.ixvavex.core_ui.arch.UiLoginState.ContinueWithCredentials
import com.ixvavex.core_ui.arch.UiLoginState.ShowAuthenticationError
import com.ixvavex.core_ui.arch.UiLoginState.ShowValidationError
import com.ixvavex.core_ui.arch.UiLoginState.TokenSuccess

import kotlinx.coroutines.CoroutineDispatcher

class ClipLoginViewModel(uiDispatcher: CoroutineDispatcher): ScopedViewModel<UiLoginState>(uiDispatcher) {

    /**
     * Starts as CANCELED_BY_USER, so closing with an error before any failure reports a user
     * cancellation.
     */
    private var lastErrorCode: StatusCode.ClipError = StatusCode.Canceled.CANCELED_BY_USER

    override val uiState: LiveData<UiLoginState>
        get() = mUIState

    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionLoginState.StartValidations -> {
                // Clears a failure left by an earlier attempt, so backing out of this attempt
                // reports a cancellation again.
                resetStatusCode()
                if (action.context.isConnectedToNetwork())
                    consume(ContinueWithCredentials)
                else {
                    // Stored so a later CloseLoginWithError reports NO_INTERNET.
                    lastErrorCode = StatusCode.Validation.NO_INTERNET
                    consume(ShowAuthenticationError(StatusCode.Validation.NO_INTERNET))
                }
            }
            is ActionLoginState.ValidateCredentials -> validateCredentials(action.email, action.password)
            is ActionLoginState.MakeLogin -> tryMakeLogin(action.email, action.password)
            is ActionLoginState.CloseLoginSuccessful -> {
                // The success result puts RESULT_OK under "clip_result_code" and the user under
                // "result_clip_user_data". setResult runs before finish so the caller receives
                // this result.
                val intent = Intent().apply {
                    putExtra("clip_result_code", Activity.RESULT_OK)
                    putExtra("result_clip_user_data", action.user)
                }
                action.activity.setResult(Activity.RESULT_OK, intent)
                action.activity.finish()
            }
            is ActionLoginState.CloseLoginWithError -> {
                // The error result carries the code and fullName of lastErrorCode. That is the
                // most recent failure since the last StartValidations, or CANCELED_BY_USER if
                // there was none.
                val intent = Intent().apply {
                    putExtra("clip_result_code", Activity.RESULT_CANCELED)
                    putExtra("clip_result_error", lastErrorCode.code)
                    putExtra("clip_result_error_desc", lastErrorCode.fullName)
                }
                action.activity.setResult(Activity.RESULT_CANCELED, intent)
                action.activity.finish()
            }
        }
    }

    private fun resetStatusCode() {
        lastErrorCode = StatusCode.Canceled.CANCELED_BY_USER
    }

    private fun tryMakeLogin(email: String, password: String) {
        // The callback turns each login stage into a UiLoginState. onLoginError also stores the
        // code for a later close.
        ClipLoginRequest.Builder().with(email, password).addLoginCallBack(object: LoginCallBack {
            override fun onLoginStart() {
                consume(UiLoginState.LoadingLogin)
            }

            override fun onLoginSuccess(user: User) {
                consume(TokenSuccess(user))
            }

            override fun onLoginError(code: StatusCode.ClipError) {
                lastErrorCode = code
                consume(ShowAuthenticationError(code))
            }
        }).request()
    }

    /**
     * The branches are checked in order, so a null email with an empty password gives EMPTY_ALL,
     * not EMPTY_EMAIL. Null and "" count the same, but whitespace-only input passes. For example,
     * email "a@b" with a null password gives EMPTY_PASSWORD. Every failure stores BAD_CREDENTIALS.
     * In the else branch, isNullOrEmpty lets both values be used as non-null Strings.
     */
    private fun validateCredentials(email: String?, password: String?) {
        when {
            email.isNullOrEmpty() && password.isNullOrEmpty() -> {
                lastErrorCode = StatusCode.Session.BAD_CREDENTIALS
                consume(ShowValidationError(AuthError.EMPTY_ALL))
            }
            email.isNullOrEmpty() -> {
                lastErrorCode = StatusCode.Session.BAD_CREDENTIALS
                consume(ShowValidationError(AuthError.EMPTY_EMAIL))
            }
            password.isNullOrEmpty() -> {
                lastErrorCode = StatusCode.Session.BAD_CREDENTIALS
                consume(ShowValidationError(AuthError.EMPTY_PASSWORD))
            }
            else -> consume(UiLoginState.ContinueWithLogin(email, password))
        }
    }

}
