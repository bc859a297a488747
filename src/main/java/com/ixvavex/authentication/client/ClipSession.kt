/*
 * Logs a user in and out and hands back the stored user, refreshing its token when the stored
 * session is no longer alive. Login and token refresh collect their use-case flows on a background
 * scope and switch to a UI scope for each emitted state, where the database is updated and the
 * listener called. Logout and session lookup start on the UI scope. The injected UserDataBase is
 * the shared state: a successful login or refresh saves the user, and a logout or a rejected
 * refresh clears it.
 */
package com.ixvavex.authentication.client

import com.ixvavex.authentication.client.database.UserDataBase
import com.ixvavex.authentication.domain.User
import com.ixvavex.authentication.usecases.LoginUseCase
import com.ixvavex.authentication.usecases.LogoutUseCase
import com.ixvavex.authentication.usecases.RefreshTokenUseCase
import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.isValidEmail
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.jvm.JvmStatic

object ClipSession : KoinComponent {

    /**
     * Koin's inject is lazy, so each dependency is resolved on first use, and Koin must be started
     * before any method here runs.
     */
    private val loginUseCase by inject<LoginUseCase>()
    private val logoutUseCase by inject<LogoutUseCase>()
    private val refreshTokenUseCase by inject<RefreshTokenUseCase>()
    private val dataBase by inject<UserDataBase>()

    const val SESSION_DATA_RESULT = "result_clip_user_data"
    /**
     * Enable consumer application to log the user in.
     *
     * @param email: String that represents the user e-mail.
     * @param password: String that represents the user password.
     * @param listener: LoginListener to handle the login response.
     *
     */
    @JvmStatic
    fun login(email: String, password: String, listener: LoginListener) {
        // A malformed email is rejected locally as BAD_CREDENTIALS with no request made; the
        // password is not checked here.
        if (email.isValidEmail()) {
            performLogin(email, password, listener)
        } else {
            listener.onLoginFailed(StatusCode.Session.BAD_CREDENTIALS)
        }
    }

    @JvmStatic
    fun logout(listener: LogoutListener){
        // Going through the session lookup means an expired token is refreshed before logout sends
        // it.
        requestActiveSession { user, _ ->
            if (user == null) {
                // This also covers a failed refresh, since that completes with a null user.
                listener.onLogoutError(StatusCode.Session.ALREADY_SIGNED_OUT)
            } else {
                performLogout(user.authToken, listener)
            }
        }
    }

    /**
     * Enable consumer application to retrieve the current User data.
     *
     * @param listener: StatusCallback to handle the session status and its response.
     */
    @JvmStatic
    fun requestActiveSession(listener: StatusCallback){
        // Adapts the interface callback to the lambda overload, which is what Java callers can
        // implement.
        requestActiveSession { user, error ->
            listener.onComplete(user, error)
        }
    }

    private fun performLogin(email: String, password: String, listener: LoginListener): Job {
        return CoroutineScope(bgThread).launch {
            loginUseCase.invoke(email, password).collect { state ->
                CoroutineScope(uiThread).launch {
                    if (state is RequestState.Success) {
                        // The user is saved before the listener runs, so a session request made
                        // from onLoginSuccess finds it.
                        dataBase.saveUser(user = state.data!!)
                        listener.onLoginSuccess(user = state.data!!)
                    } else if (state is RequestState.Failed) {
                        // Only status 401 means bad credentials; any other failure, such as 500,
                        // reports CONNECTION_ERROR.
                        if (state.error.statusCode != 401) {
                            listener.onLoginFailed(StatusCode.ServiceRequest.CONNECTION_ERROR)
                        } else {
                            listener.onLoginFailed(StatusCode.Session.BAD_CREDENTIALS)
                        }
                    }
                }
            }
        }
    }

    private fun performLogout(token: String, listener: LogoutListener) {
        CoroutineScope(uiThread).launch {
            logoutUseCase.invoke(token).collect { state ->
                if (state is RequestState.Success) {
                    // A failed logout leaves the stored user in place; only success clears it.
                    dataBase.clearUser()
                    listener.onLogoutSuccess()
                } else if (state is RequestState.Failed) {
                    listener.onLogoutError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                }
            }
        }
    }

    /**
     * With no stored user this reports ALREADY_SIGNED_OUT; a user whose session is not alive goes
     * through refreshToken instead of being returned.
     */
    fun requestActiveSession(completion: (User?, StatusCode.ClipError?) -> Unit) {
        CoroutineScope(uiThread).launch {
            val user = dataBase.getUser()
            if (user != null) {
                if (user.isAlive()) {
                    completion.invoke(user , null)
                } else {
                    refreshToken(user, completion)
                }
            } else {
                completion.invoke(null , StatusCode.Session.ALREADY_SIGNED_OUT)
            }
        }
    }

    private fun refreshToken(user: User, completion: (User?, StatusCode.ClipError?) -> Unit): Job {
        return CoroutineScope(bgThread).launch {
            refreshTokenUseCase.invoke(user).collect { state ->
                CoroutineScope(uiThread).launch {
                    if (state is RequestState.Success) {
                        dataBase.saveUser(user = state.data!!)
                        completion.invoke(state.data!! , null)
                    } else if (state is RequestState.Failed) {
                        // Only a failure with a cause and status 500 keeps the session, returning
                        // the stored user with its old token. Any other failure, such as 401,
                        // clears the user and reports INVALID_ACCESS_TOKEN.
                        if (state.error.cause != null
                            && state.error.statusCode == 500) {
                            val user = dataBase.getUser()
                            if (user != null) {
                                completion.invoke(user , null)
                            } else {
                                completion.invoke(null , StatusCode.ServiceRequest.CONNECTION_ERROR)
                            }
                        } else {
                            dataBase.clearUser()
                            completion.invoke(null , StatusCode.Session.INVALID_ACCESS_TOKEN)
                        }
                    }
                }
            }
        }
    }

    interface StatusCallback {
        fun onComplete(user: User?, error: StatusCode.ClipError?)
    }
}
