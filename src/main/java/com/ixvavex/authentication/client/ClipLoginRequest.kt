/*
 * Runs an email and password login and reports its progress to an optional callback. The nested
 * Builder gathers the credentials and the callback, and build() passes the Builder to the private
 * constructor, which copies both values. request() can be called on either class to start the
 * work. It launches a coroutine on uiThread and collects the login use case's flow of RequestState
 * values. On success it saves the user to the injected database and then notifies the callback; on
 * failure it maps the error to a status code.
 */
package com.ixvavex.authentication.client

import com.ixvavex.authentication.client.database.UserDataBase
import com.ixvavex.authentication.domain.request.LoginCredentialsRequest
import com.ixvavex.authentication.usecases.LoginUseCase
import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

class ClipLoginRequest private constructor(
    builder: Builder,
) : KoinComponent {

    private val loginUC: LoginUseCase by inject()
    private val dataBase: UserDataBase by inject()
    internal val credentialsRequest: LoginCredentialsRequest? = builder.credentialsRequest
    internal val loginCallBack: LoginCallBack? = builder.loginCallBack

    fun request() {
        CoroutineScope(uiThread).launch {
            // This check runs inside the launched coroutine, so it fails only if with() was never
            // called on the Builder. The exception is raised in the coroutine and does not reach
            // the code that called request().
            if (credentialsRequest == null) throw IllegalArgumentException()
            loginUC(credentialsRequest.email, credentialsRequest.password).collect {
                when (it) {
                    is RequestState.Loading -> loginCallBack?.onLoginStart()
                    is RequestState.Success -> {
                        // The user is saved before onLoginSuccess runs, so the callback is called
                        // only after saveUser returns.
                        dataBase.saveUser(it.data!!)
                        loginCallBack?.onLoginSuccess(it.data!!)
                    }
                    is RequestState.Failed -> {
                        // 400/401 mean the credentials were rejected; anything else is reported as a connection problem
                        if (it.error.statusCode in 400..401) {
                            loginCallBack?.onLoginError(StatusCode.Session.BAD_CREDENTIALS)
                        } else {
                            loginCallBack?.onLoginError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                        }
                    }
                }
            }
        }
    }

    class Builder {
        var credentialsRequest: LoginCredentialsRequest? = null
            private set
        var loginCallBack: LoginCallBack? = null
            private set

        fun with(email: String, password: String): Builder {
            this.credentialsRequest = LoginCredentialsRequest(email, password)
            return this
        }

        fun addLoginCallBack(loginCallBack: LoginCallBack): Builder {
            this.loginCallBack = loginCallBack
            return this
        }

        fun build(): ClipLoginRequest {
            return ClipLoginRequest(this)
        }

        fun request() {
            this.build().request()
        }
    }
}
