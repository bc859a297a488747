/*
 * Wraps the remote payment repository in Java-callable calls that report results through listener
 * callbacks. Each call starts a coroutine on bgThread, collects the repository's flow, and posts
 * every emitted state to uiThread. That posted block turns a Success into the matching success
 * listener call, and maps a Failed state's HTTP status to a StatusCode for the shared error
 * listener. Blank request codes and over-limit amounts are rejected before the repository is
 * called.
 */
package com.ixvavex.payments.remotepayment.client

import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.PaymentConstants
import com.ixvavex.payments.remotepayment.data.repository.RemotePaymentRepository
import java.math.BigDecimal
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A single shared object: Koin injects the repository lazily on first access, so Koin must be
 * started before any call here.
 */
object ClipRemotePayment : KoinComponent {

    private val repository: RemotePaymentRepository by inject()
    /**
     * Only create maps this status; in the other calls a 412 falls through to their generic error.
     */
    private const val HTTP_LIMIT_REACHED_ERROR = 412

    @JvmStatic
    fun detail(
        requestCode: String,
        successListener: ClipRemotePaymentListener.OnDetailSuccessListener,
        errorListener: ClipRemotePaymentListener.OnErrorListener
    ) {
        // A blank or whitespace-only code fails at once without calling the repository, and this
        // error callback runs on the caller's thread, not on uiThread.
        if (requestCode.isNotBlank()) {
            CoroutineScope(bgThread).launch {
                // Each emission gets its own uiThread launch, so a flow that emits several states
                // can call the listeners more than once; states other than Success and Failed
                // produce no callback.
                repository.detail(requestCode).collect {
                    CoroutineScope(uiThread).launch {
                        when (it) {
                            is RequestState.Success -> successListener.onDetailSuccess(it.data)
                            is RequestState.Failed -> when (it.error.statusCode) {
                                // For example, 401 gives INVALID_ACCESS_TOKEN, 500 gives
                                // CONNECTION_ERROR, and any other code such as 404 or 503 gives
                                // REMOTE_PAYMENT_NOT_FOUND.
                                HttpURLConnection.HTTP_UNAUTHORIZED -> errorListener.onError(
                                    StatusCode.Session.INVALID_ACCESS_TOKEN
                                )
                                HttpURLConnection.HTTP_INTERNAL_ERROR -> errorListener.onError(
                                    StatusCode.ServiceRequest.CONNECTION_ERROR
                                )
                                else -> errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_NOT_FOUND)
                            }
                            else -> {}
                        }
                    }
                }
            }
        } else {
            errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_NOT_FOUND)
        }
    }

    @JvmStatic
    fun cancel(
        requestCode: String,
        successListener: ClipRemotePaymentListener.OnCancelSuccessListener,
        errorListener: ClipRemotePaymentListener.OnErrorListener
    ) {
        if (requestCode.isNotBlank()) {
            CoroutineScope(bgThread).launch {
                // Same flow handling as detail; only the fallback error differs,
                // REMOTE_PAYMENT_CANCEL_FAILED instead of not found.
                repository.cancel(requestCode).collect {
                    CoroutineScope(uiThread).launch {
                        when (it) {
                            is RequestState.Success -> successListener.onCancelSuccess(it.data)
                            is RequestState.Failed -> when (it.error.statusCode) {
                                HttpURLConnection.HTTP_UNAUTHORIZED -> errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                                HttpURLConnection.HTTP_INTERNAL_ERROR -> errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                                else -> errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_CANCEL_FAILED)
                            }
                            else -> {}
                        }
                    }
                }
            }
        } else {
            // A blank code reports not found here, not cancel failure, matching detail.
            errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_NOT_FOUND)
        }
    }

    @JvmStatic
    fun create(
        amount: BigDecimal,
        message: String,
        email: String,
        successListener: ClipRemotePaymentListener.OnCreateSuccessListener,
        errorListener: ClipRemotePaymentListener.OnErrorListener
    ) {
        // Unlike detail and cancel, the limit check runs inside the background coroutine, so even
        // a rejection reaches the listener asynchronously via uiThread; the check converts to
        // Double and uses <=, so an amount equal to the limit is sent.
        CoroutineScope(bgThread).launch {
            // Amounts above 1500 are rejected without calling the service
            if (amount.toDouble() <= PaymentConstants.REMOTE_PAYMENT_MAX_LIMIT) {
                repository.create(amount, message, email).collect {
                    CoroutineScope(uiThread).launch {
                        when (it) {
                            is RequestState.Success -> successListener.onCreateSuccess(it.data)
                            is RequestState.Failed -> when (it.error.statusCode) {
                                HttpURLConnection.HTTP_UNAUTHORIZED -> errorListener.onError(
                                    StatusCode.Session.INVALID_ACCESS_TOKEN
                                )
                                // A 412 reports the limit-reached error, while a 503, for example,
                                // matches no branch and reports REMOTE_PAYMENT_GENERATION_ERROR.
                                HTTP_LIMIT_REACHED_ERROR -> errorListener.onError(
                                    StatusCode.RemotePayment.REMOTE_PAYMENT_LIMIT_REACHED_ERROR
                                )
                                HttpURLConnection.HTTP_INTERNAL_ERROR -> errorListener.onError(
                                    StatusCode.ServiceRequest.CONNECTION_ERROR
                                )
                                else -> errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_GENERATION_ERROR)
                            }
                            else -> {}
                        }
                    }
                }
            } else {
                // Posted to uiThread so this error arrives on the same thread as the service's
                // errors.
                CoroutineScope(uiThread).launch {
                    errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_MAX_LIMIT_ERROR)
                }
            }
        }
    }

    @JvmStatic
    fun search(
        searchQuery: Map<String, String>,
        successListener: ClipRemotePaymentListener.OnSearchSuccessListener,
        errorListener: ClipRemotePaymentListener.OnErrorListener
    ) {
        // The query map is not validated; an empty map is passed to the repository unchanged, and
        // unmatched failures report REMOTE_PAYMENT_HISTORY_ERROR.
        CoroutineScope(bgThread).launch {
            repository.search(searchQuery).collect {
                CoroutineScope(uiThread).launch {
                    when (it) {
                        is RequestState.Success -> successListener.onSearchSuccess(it.data)
                        is RequestState.Failed -> when (it.error.statusCode) {
                            HttpURLConnection.HTTP_UNAUTHORIZED -> errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                            HttpURLConnection.HTTP_INTERNAL_ERROR -> errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                            else -> errorListener.onError(StatusCode.RemotePayment.REMOTE_PAYMENT_HISTORY_ERROR)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

}
