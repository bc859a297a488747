/*
 * Logs in through the server's login endpoint and exposes the outcome as a Flow that emits one
 * RequestState<User>. The enqueued callback is bridged into the flow by a cancellable suspension,
 * and shared side effects are applied to the flow afterwards.
 */
package com.ixvavex.authentication.client.services

import com.ixvavex.authentication.data.source.LoginDataSource
import com.ixvavex.authentication.domain.User
import com.ixvavex.authentication.domain.request.LoginCredentialsRequest
import com.ixvavex.common.extensions.applyCommonSideEffects
import com.ixvavex.common.models.HttpError
import com.ixvavex.common.models.RequestState
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueue
import com.ixvavex.network.model.Result
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine

class LoginServiceDataSource(private val server: ClipServer<Endpoint>) : LoginDataSource {
    override suspend fun makeLogin(
        email: String,
        password: String
    ): Flow<RequestState<User>> {

        return flow {
            val request = LoginCredentialsRequest(email, password)
            // Suspends until the enqueue callback resumes the continuation; every branch must
            // resume once, or the flow never emits.
            val result = suspendCancellableCoroutine<RequestState<User>> { continuation ->
                server.endpoint.login(request).enqueue {
                    when (it) {
                        is Result.Success -> {
                            // A successful response without a token is treated as a failure.
                            val authToken = it.value?.authToken
                            if (authToken != null) {
                                // Builds the User from the submitted email and the token and
                                // country from the response; the fourth field stays null.
                                continuation.resume(
                                    RequestState.success(
                                        User(
                                            email,
                                            authToken,
                                            it.value?.country!!,
                                            null
                                        )
                                    )
                                )
                            } else {
                                // A missing token becomes a fixed 400 HttpError even though the
                                // call itself succeeded.
                                continuation.resume(
                                    RequestState.failed(
                                        HttpError(
                                            "Uh oh",
                                            400,
                                            null
                                        )
                                    )
                                )
                            }
                        }
                        is Result.Failure -> {
                            // Failures pass their exception through as it came.
                            continuation.resume(RequestState.failed(it.exception))
                        }
                    }
                }
            }
            // Emits exactly one state, and each new collection sends a new login request.
            emit(result)
        }.applyCommonSideEffects()
    }
}
