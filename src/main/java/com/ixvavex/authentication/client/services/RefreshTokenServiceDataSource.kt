/*
 * Refreshes a user's auth token and emits one RequestState<User>. The user's current token is set
 * on the API, then the refresh call is enqueued, and its callback resumes the suspended flow. A
 * success that carries a token builds a new User with the same email and country, the new token
 * and the current date; any other success returns the given user unchanged, and a failure carries
 * its exception.
 */
package com.ixvavex.authentication.client.services

import com.ixvavex.authentication.data.source.RefreshTokenDatSource
import com.ixvavex.authentication.domain.User
import com.ixvavex.authentication.domain.request.RefreshBody
import com.ixvavex.common.models.RequestState
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueueOptional
import com.ixvavex.network.model.OptionalResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class RefreshTokenServiceDataSource(private val server: ClipServer<Endpoint>) : RefreshTokenDatSource {
    override suspend fun refreshToken(user: User): Flow<RequestState<User>> = flow {
        server.api.updateAccessToken(user.authToken)
        // Suspends the flow until the enqueued callback resumes it, so emit runs once with the
        // final state.
        suspendCancellableCoroutine<RequestState<User>> {
            // For example, a response token "abc" gives User(email, "abc", country, current date),
            // while a null response value or null token gives back the same user instance.
            server.endpoint.refresh(RefreshBody()).enqueueOptional { result ->
                it.resume(
                    when (result) {
                        is OptionalResult.Success -> {
                            // Keep the current user when the response carries no new token.
                            RequestState.success(
                                result.value?.token?.let { newToken -> User(user.email, newToken, user.country, User.getCurrentDate()) }
                                    ?: user
                            )
                        }
                        is OptionalResult.Failure ->
                            RequestState.failed(result.exception)
                    }
                )
            }
        }.also { value -> emit(value) }
    }
}
