/*
 * Turns callback-based calls on an injected payment endpoint into cold flows for transaction
 * history: search, detail lookup, refund, refund status, and sending or resending SMS and email
 * receipts. Every method builds a flow that, once collected, suspends on one enqueued call,
 * converts its Success or Failure callback into a RequestState, emits that single value, then
 * applies applyCommonSideEffects. Methods share only the lazily injected server and need no call
 * order. Calls with a response body use enqueue and Result; body-less receipt calls use
 * enqueueEmptyResult and EmptyResult.
 */
package com.ixvavex.payments.history.service

import com.ixvavex.common.extensions.applyCommonSideEffects
import com.ixvavex.common.models.RequestState
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueue
import com.ixvavex.network.extensions.enqueueEmptyResult
import com.ixvavex.network.model.EmptyResult
import com.ixvavex.network.model.Result
import com.ixvavex.payments.history.data.source.HistoryDataSource
import com.ixvavex.payments.history.domain.requests.EmailReceiptRequest
import com.ixvavex.payments.history.domain.requests.SMSReceiptRequest
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.services.responses.PaymentCancelResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class HistoryServiceDataSource : HistoryDataSource, KoinComponent {
    /**
     * Koin's inject is lazy, so the named binding is resolved on the first use of server inside a
     * collected flow, not when the class is constructed; a missing binding fails at that point.
     */
    private val server: ClipServer<PaymentService> by inject(named("clip-terminal-terminal-retrofit-server"))

    /**
     * The flow is cold: calling search sends nothing until collection, and each collection sends a
     * fresh request with the same query map.
     */
    override suspend fun search(searchQuery: Map<String, String>): Flow<RequestState<List<Transaction>>> =
        flow<RequestState<List<Transaction>>> {
            // suspendCancellableCoroutine holds the collector until the callback resumes it; the
            // callback must resume exactly once, since a second resume throws
            // IllegalStateException.
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.search(searchQuery).enqueue {
                    // Both branches resume, so a failure is emitted as a RequestState.failed value
                    // instead of being thrown out of the flow block.
                    when (it) {
                        is Result.Success -> continuation.resume(RequestState.success(it.value))
                        is Result.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    /**
     * Same single-emission pattern as search; receipt number and time zone pass unchanged to
     * transactionDetail.
     */
    override suspend fun detail(receiptNumber: String, timeZone: String): Flow<RequestState<Transaction>> =
        flow<RequestState<Transaction>> {
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.transactionDetail(receiptNumber, timeZone).enqueue {
                    when (it) {
                        is Result.Success -> continuation.resume(RequestState.success(it.value))
                        is Result.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    /**
     * Each collection sends the refund request again, so collecting this flow twice issues two
     * refund calls.
     */
    override suspend fun refund(receiptNumber: String): Flow<RequestState<PaymentCancelResponse>> =
        flow<RequestState<PaymentCancelResponse>> {
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.refund(receiptNumber).enqueue {
                    when (it) {
                        is Result.Success -> continuation.resume(RequestState.success(it.value))
                        is Result.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    /**
     * Polling means collecting again; every collection performs one new status request and emits
     * one state.
     */
    override suspend fun refundStatus(receiptNumber: String): Flow<RequestState<PaymentCancelResponse>> =
        flow<RequestState<PaymentCancelResponse>> {
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.refundStatus(receiptNumber).enqueue {
                    when (it) {
                        is Result.Success -> continuation.resume(RequestState.success(it.value))
                        is Result.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    override suspend fun sendReceiptSMS(paymentID: String, smsRequest: SMSReceiptRequest): Flow<RequestState<Boolean>> =
        flow<RequestState<Boolean>> {
            // enqueueEmptyResult is used because this endpoint returns no body to map into the
            // state.
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.sendSmsReceipt(paymentID, smsRequest).enqueueEmptyResult {
                    // Success carries no value, so the Boolean is always true; false is never
                    // emitted here, and a failure arrives only as RequestState.failed.
                    when (it) {
                        is EmptyResult.Success -> continuation.resume(RequestState.success(true))
                        is EmptyResult.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    /**
     * Like resendReceiptEmail, this uses the resend SMS endpoint, keyed by receipt number.
     */
    override suspend fun resendReceiptSMS(receiptNumber: String, smsRequest: SMSReceiptRequest): Flow<RequestState<Boolean>> =
        flow<RequestState<Boolean>> {
            // Keyed by receipt number, whereas sendReceiptSMS is keyed by payment ID; the outcome
            // mapping is identical.
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.resendSmsReceipt(receiptNumber, smsRequest).enqueueEmptyResult {
                    when (it) {
                        is EmptyResult.Success -> continuation.resume(RequestState.success(true))
                        is EmptyResult.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    override suspend fun sendReceiptEmail(paymentID: String, emailRequest: EmailReceiptRequest): Flow<RequestState<Boolean>> =
        flow<RequestState<Boolean>> {
            // Email counterpart of sendReceiptSMS, keyed by payment ID, with the same
            // true-or-failed result.
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.sendEmailReceipt(paymentID, emailRequest).enqueueEmptyResult {
                    when (it) {
                        is EmptyResult.Success -> continuation.resume(RequestState.success(true))
                        is EmptyResult.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()

    /**
     * This uses the dedicated resend email endpoint, keyed by receipt number.
     */
    override suspend fun resendReceiptEmail(receiptNumber: String, emailRequest: EmailReceiptRequest): Flow<RequestState<Boolean>> =
        flow<RequestState<Boolean>> {
            emit(suspendCancellableCoroutine { continuation ->
                server.endpoint.resendEmailReceipt(receiptNumber, emailRequest).enqueueEmptyResult {
                    // As in the other receipt calls, only the failure branch carries information;
                    // success always maps to true.
                    when (it) {
                        is EmptyResult.Success -> continuation.resume(RequestState.success(true))
                        is EmptyResult.Failure -> continuation.resume(RequestState.failed(it.exception))
                    }
                }
            })
        }.applyCommonSideEffects()
}
