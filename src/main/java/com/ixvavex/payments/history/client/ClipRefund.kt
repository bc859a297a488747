/*
 * Starts a refund for a receipt number on a background coroutine, collects the repository's flow
 * of request states, and passes each state to the caller's listeners on the UI thread. A
 * successful response whose status is Requested triggers a status query through refundStatus,
 * whose results come back through the same handler. So a pending refund keeps being queried until
 * it reaches another status or fails. Failed states are mapped from HTTP codes to status codes,
 * and any other state is ignored.
 */
package com.ixvavex.payments.history.client

import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.history.data.repository.HistoryRepository
import com.ixvavex.payments.services.responses.PaymentCancelResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Refund for a receipt number
 */
object ClipRefund: KoinComponent {

    /**
     * Resolved lazily through Koin on first access, so the repository must be registered before
     * the first refund call.
     */
    private val repository: HistoryRepository by inject()

    /**
     * Requests a refund for the given receipt number
     *
     * @param receiptNumber String receipt number to refund
     * @param successListener  OnRefundSuccessListener that notifies the refund success
     * @param errorListener OnErrorListener that notifies if there's an error.
     */
    @JvmStatic
    fun refund(
        receiptNumber: String,
        successListener: ClipHistoryListener.OnRefundSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        // A blank receipt, empty or whitespace only, never reaches the repository and is reported
        // synchronously on the calling thread.
        if (receiptNumber.isNotBlank()) {
            // Each call creates its own scope, and nothing here keeps or cancels it; every state
            // the flow emits goes to handleResponse.
            CoroutineScope(bgThread).launch {
                repository.refund(receiptNumber).collect{ requestState: RequestState<PaymentCancelResponse> ->
                    handleResponse(receiptNumber, requestState, successListener, errorListener)
                }
            }
        } else {
            errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_DETAIL_NOT_FOUND)
        }
    }

    /**
     * Reached only from handleResponse on a Requested status, so the receipt has already passed
     * the blank check.
     */
    private fun refundStatus(
        receiptNumber: String,
        successListener: ClipHistoryListener.OnRefundSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        CoroutineScope(bgThread).launch {
            repository.refundStatus(receiptNumber).collect{ requestState: RequestState<PaymentCancelResponse> ->
                handleResponse(receiptNumber, requestState, successListener, errorListener)
            }
        }
    }

    private fun handleResponse(
        receiptNumber: String,
        requestState: RequestState<PaymentCancelResponse>,
        successListener: ClipHistoryListener.OnRefundSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        // Listener callbacks run on the UI thread; this launch returns at once, so collection on
        // the background thread does not wait for the callbacks.
        CoroutineScope(uiThread).launch {
            when (requestState) {
                is RequestState.Success -> {
                    val status = requestState.data?.status
                    // A success with no data or no status counts as a failed refund.
                    if (status != null) {
                        when (status) {
                            PaymentCancelResponse.PaymentCancelStatus.Processed -> successListener.onRefundSuccess()
                            // A requested refund is still pending, so poll its status
                            PaymentCancelResponse.PaymentCancelStatus.Requested -> refundStatus(receiptNumber, successListener, errorListener)
                            else -> errorListener.onError(
                                    StatusCode.PaymentHistory.PAYMENT_HISTORY_REFUND_FAILED
                            )
                        }
                    } else {
                        errorListener.onError(
                                StatusCode.PaymentHistory.PAYMENT_HISTORY_REFUND_FAILED
                        )
                    }
                }
                is RequestState.Failed -> {
                    // 401 becomes an invalid access token, 500 a connection error, and any other
                    // code, for example 404, a failed refund.
                    when(requestState.error.statusCode) {
                        401 -> {
                            errorListener.onError(
                                    StatusCode.Session.INVALID_ACCESS_TOKEN
                            )
                        }
                        500 -> errorListener.onError(
                                StatusCode.ServiceRequest.CONNECTION_ERROR
                        )
                        else -> errorListener.onError(
                                StatusCode.PaymentHistory.PAYMENT_HISTORY_REFUND_FAILED
                        )
                    }
                }
                else -> {}
            }
        }
    }
}
