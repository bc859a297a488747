/*
 * Turns remote-payment operations (create, search, detail, cancel) into cold flows that each emit
 * a single RequestState. Each flow builds a call on the injected server's endpoint, suspends until
 * the enqueued callback reports a Result, and then emits either success with the response value or
 * failed with the exception. Token and user-agent updates are passed to the server's api object,
 * so calls made after them can use the new values. All four flows except detail pass through
 * applyCommonSideEffects.
 */
package com.ixvavex.payments.remotepayment.service

import com.ixvavex.common.extensions.applyCommonSideEffects
import com.ixvavex.common.models.RequestState
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueue
import com.ixvavex.network.model.Result
import com.ixvavex.payments.remotepayment.data.source.RemotePaymentDataSource
import com.ixvavex.payments.remotepayment.domain.requests.NewRemotePaymentBody
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentDetailResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse
import com.ixvavex.payments.services.PaymentService

import java.math.BigDecimal

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class RemotePaymentServiceDataSource : RemotePaymentDataSource, KoinComponent {

    /**
     * Resolved lazily from Koin on first access, using the named qualifier, so a missing binding
     * fails at the first call that touches the server rather than at construction.
     */
    private val server: ClipServer<PaymentService> by inject(named("clip-payment-gateway-server"))

    /**
     * A null token is passed straight to the api.
     */
    override fun updateAccessToken(accessToken: String?) {
        server.api.updateAccessToken(accessToken)
    }

    override fun updateUserAgent(userAgent: String) {
        server.api.updateUserAgent(userAgent)
    }

    /**
     * The body is built inside the flow, so nothing is sent until the flow is collected, and every
     * new collection sends another request.
     */
    override suspend fun create(
        amount: BigDecimal,
        message: String,
        email: String
    ): Flow<RequestState<RemotePaymentInfoResponse>> = flow {
        val newRemotePaymentBody = NewRemotePaymentBody(amount, message, email)

        // Bridges the callback-based enqueue into a suspend point, and the callback resumes it
        // with exactly one RequestState. A second resume on the same continuation would throw.
        val result = suspendCancellableCoroutine<RequestState<RemotePaymentInfoResponse>> {
            val createRemotePaymentRequest = server.endpoint.createRemotePayment(newRemotePaymentBody)

            createRemotePaymentRequest.enqueue { response ->
                when (response) {
                    is Result.Success -> {
                        it.resume(RequestState.success(response.value))
                    }
                    is Result.Failure -> {
                        // Failures are wrapped as a failed state and not thrown, so collectors see
                        // errors as emitted values instead of flow exceptions.
                        it.resume(RequestState.failed(response.exception))
                    }
                }
            }
        }

        // Emits one value, after which the flow completes.
        emit(result)
    }.applyCommonSideEffects()

    /**
     * Passes the query map through as given, and an empty map is forwarded unchanged.
     */
    override suspend fun search(searchQuery: Map<String, String>): Flow<RequestState<RemotePaymentHistoryResponse>> = flow {
        val result = suspendCancellableCoroutine<RequestState<RemotePaymentHistoryResponse>> {
            val getRemotePaymentHistoryRequest = server.endpoint.searchRemotePayment(searchQuery)

            getRemotePaymentHistoryRequest.enqueue { response ->
                when (response) {
                    is Result.Success -> {
                        it.resume(RequestState.success(response.value))
                    }
                    is Result.Failure -> {
                        it.resume(RequestState.failed(response.exception))
                    }
                }
            }
        }

        emit(result)
    }.applyCommonSideEffects()

    /**
     * Same request pattern as search, keyed by requestCode.
     */
    override suspend fun detail(requestCode: String): Flow<RequestState<RemotePaymentDetailResponse>> = flow {
        val result = suspendCancellableCoroutine<RequestState<RemotePaymentDetailResponse>> {
            val getRemotePaymentDetailRequest = server.endpoint.getRemotePaymentDetail(requestCode)

            getRemotePaymentDetailRequest.enqueue { response ->
                when (response) {
                    is Result.Success -> {
                        it.resume(RequestState.success(response.value))
                    }
                    is Result.Failure -> {
                        it.resume(RequestState.failed(response.exception))
                    }
                }
            }
        }

        // This flow is returned as built, without applyCommonSideEffects.
        emit(result)
    }

    /**
     * Sends the cancel request for requestCode and emits the returned detail response, or the
     * failure, as one state.
     */
    override suspend fun cancel(requestCode: String): Flow<RequestState<RemotePaymentDetailResponse>> = flow {
        val result = suspendCancellableCoroutine<RequestState<RemotePaymentDetailResponse>> {
            val cancelRemotePaymentRequest = server.endpoint.cancelRemotePayment(requestCode)

            cancelRemotePaymentRequest.enqueue { response ->
                when (response) {
                    is Result.Success -> {
                        it.resume(RequestState.success(response.value))
                    }
                    is Result.Failure -> {
                        it.resume(RequestState.failed(response.exception))
                    }
                }
            }
        }

        emit(result)
    }.applyCommonSideEffects()

}
