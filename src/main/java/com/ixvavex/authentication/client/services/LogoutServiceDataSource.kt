/*
 * Logs a user out on the remote endpoint and reports the outcome as a flow that emits one
 * RequestState<Boolean>. The token is set on the server's API first; then the logout request,
 * built from the same token, runs through executeEmptyCall, and the suspended flow resumes with
 * the result. Success clears the stored access token and yields true; failure leaves the token set
 * and carries the exception.
 */
package com.ixvavex.authentication.client.services

import com.ixvavex.authentication.data.source.LogoutDataSource
import com.ixvavex.authentication.domain.request.LogoutRequest
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.executeEmptyCall
import com.ixvavex.network.model.EmptyResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class LogoutServiceDataSource(private val server: ClipServer<Endpoint>) : LogoutDataSource {
    override suspend fun logout(token: String): Flow<RequestState<Boolean>> = flow {
        server.api.updateAccessToken(token)
        // The flow emits only after the continuation is resumed, so a collector gets exactly one
        // value and then the flow completes.
        suspendCancellableCoroutine<RequestState<Boolean>> {
            // The call runs in the background; the outcome is delivered on the UI thread.
            CoroutineScope(bgThread).launch {
                when (val result = server.endpoint.logout(LogoutRequest(token)).executeEmptyCall()) {
                    is EmptyResult.Success -> CoroutineScope(uiThread).launch {
                        // Cleared before resuming, so by the time the collector sees success(true)
                        // the token is already gone.
                        server.api.updateAccessToken(null)
                        it.resume(RequestState.success(true))
                    }
                    is EmptyResult.Failure -> CoroutineScope(uiThread).launch {
                        it.resume(RequestState.failed(result.exception))
                    }
                }
            }
        }.also { value -> emit(value) }
    }
}
