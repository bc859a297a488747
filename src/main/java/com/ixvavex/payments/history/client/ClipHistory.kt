package com.ixvavex.payments.history.client

import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.extensions.toClipTransaction
import com.ixvavex.payments.history.data.repository.HistoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import kotlin.jvm.JvmStatic

object ClipHistory : KoinComponent {

    /**
     * Resolved from the root Koin scope on first use; lazy without locking, so two threads' first
     * calls may each resolve it.
     */
    internal val repository: HistoryRepository by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get()
    }

    /**
     * Returns transaction details based on the unique receipt number.
     *
     * @param receiptNumber   Unique receipt number to query for.
     * @param timeZone        Time zone passed to the detail request.
     * @param successListener Called when the detail request succeeds. Returns the matching transaction.
     * @param errorListener   Called when the receipt number is blank or the detail request fails.
     */
    @JvmStatic
    fun detail(
        receiptNumber: String,
        timeZone: String,
        successListener: ClipHistoryListener.OnDetailSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        // A blank receipt number fails at once on the calling thread, with no request made.
        if (receiptNumber.isNotBlank()) {
            // A fresh, unowned scope per call, so nothing cancels the request if the caller goes
            // away.
            CoroutineScope(bgThread).launch {
                // Every state the flow emits is forwarded, so the listeners may be called more
                // than once per request if the repository emits several states.
                repository.detail(receiptNumber, timeZone).collect { state ->
                    CoroutineScope(uiThread).launch {
                        when (state) {
                            is RequestState.Success -> {
                                // The success payload may be null; it is passed on as a null
                                // transaction rather than reported as an error.
                                successListener.onDetailSuccess(state.data?.toClipTransaction())
                            }

                            is RequestState.Failed -> {
                                // Only 401 and 500 get their own codes; any other status,
                                // including network failures with other codes, is reported as not
                                // found.
                                when (state.error.statusCode) {
                                    401 -> {
                                        errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                                    }

                                    500 -> {
                                        errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                                    }

                                    else -> {
                                        errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_DETAIL_NOT_FOUND)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        } else {
            errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_DETAIL_NOT_FOUND)
        }
    }

    /**
     * Queries for a list of transactions, based on the given query parameters.
     *
     * @param searchQuery     Query parameters to configure a search request.
     * @param successListener Called when search request succeeds. Returns the list of found transactions.
     * @param errorListener   Called when search request fails.
     */
    @JvmStatic
    fun search(
        searchQuery: Map<String, String>,
        successListener: ClipHistoryListener.OnSearchSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        CoroutineScope(bgThread).launch {
            repository.search(searchQuery).collect { state ->
                CoroutineScope(uiThread).launch {
                    when (state) {
                        is RequestState.Success -> {
                            // A null result list is passed through as null rather than as an empty
                            // list.
                            successListener.onSearchSuccess(state.data?.map { it.toClipTransaction() })
                        }

                        is RequestState.Failed -> {
                            // Unlike detail, the fallback here is the generic history error, not a
                            // not-found code.
                            when (state.error.statusCode) {
                                401 -> {
                                    errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                                }

                                500 -> {
                                    errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                                }

                                else -> {
                                    errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_ERROR)
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
