/*
 * Sends or resends a payment receipt by email or SMS, turning repository request states into
 * listener callbacks. Each of the four entry points wraps the address in a request body and
 * collects the matching HistoryRepository flow in a coroutine on the bgThread scope. Every emitted
 * state is handed to a new coroutine on the uiThread scope, where Success and Failed reach the
 * listeners and any other state is dropped. The calls return at once and give the caller no handle
 * to cancel or await the work.
 */
package com.ixvavex.payments.history.client

import com.ixvavex.common.StatusCode
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.history.data.repository.HistoryRepository
import com.ixvavex.payments.history.domain.requests.EmailReceiptRequest
import com.ixvavex.payments.history.domain.requests.SMSReceiptRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * A singleton whose only state is the injected repository, so every call shares one
 * HistoryRepository instance from Koin.
 */
object ClipSendReceipt : KoinComponent {

    /**
     * Koin resolves this on first use, so a Koin module that provides HistoryRepository must be
     * started before any send method runs.
     */
    private val repository: HistoryRepository by inject()

    @JvmStatic
    fun sendReceiptByEmail(
        paymentID: String,
        email: String,
        successListener: ClipHistoryListener.OnSendReceiptEmailSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        // Each call builds a fresh scope that nothing owns, so the request keeps running after the
        // caller goes away.
        CoroutineScope(bgThread).launch {
            repository.sendReceiptEmail(paymentID, EmailReceiptRequest(email)).collect { state ->
                CoroutineScope(uiThread).launch {
                    // A flow can emit several states, and only Success and Failed produce
                    // callbacks, so a listener fires once for each such emission.
                    when (state) {
                        is RequestState.Success -> successListener.onSendReceiptEmailSuccess()
                        is RequestState.Failed -> when (state.error.statusCode) {
                            // Status 401 maps to an invalid session token and 500 to a connection
                            // error. Any other code, for example 404, falls to the email-specific
                            // failure code.
                            401 -> errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                            500 -> errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                            else -> errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_SEND_RECEIPT_EMAIL_FAILED)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Works like sendReceiptByEmail, but is keyed by receipt number and calls resendReceiptEmail.
     */
    @JvmStatic
    fun resendReceiptByEmail(
        receiptNumber: String,
        email: String,
        successListener: ClipHistoryListener.OnSendReceiptEmailSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        CoroutineScope(bgThread).launch {
            repository.resendReceiptEmail(receiptNumber, EmailReceiptRequest(email)).collect { state ->
                CoroutineScope(uiThread).launch {
                    when (state) {
                        is RequestState.Success -> successListener.onSendReceiptEmailSuccess()
                        is RequestState.Failed -> when (state.error.statusCode) {
                            401 -> errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                            500 -> errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                            else -> errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_SEND_RECEIPT_EMAIL_FAILED)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * The SMS variant wraps the phone number in SMSReceiptRequest and reports failures other than
     * 401 and 500 with the SMS-specific code.
     */
    @JvmStatic
    fun sendReceiptBySMS(
        paymentID: String,
        phoneNumber: String,
        successListener: ClipHistoryListener.OnSendReceiptSMSSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        CoroutineScope(bgThread).launch {
            repository.sendReceiptSMS(paymentID, SMSReceiptRequest(phoneNumber)).collect { state ->
                CoroutineScope(uiThread).launch {
                    when (state) {
                        is RequestState.Success -> successListener.onSendReceiptSMSSuccess()
                        is RequestState.Failed -> when (state.error.statusCode) {
                            401 -> errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                            500 -> errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                            else -> errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_SEND_RECEIPT_SMS_FAILED)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Resends a receipt by receipt number over SMS, with the same state handling as
     * sendReceiptBySMS.
     */
    @JvmStatic
    fun resendReceiptBySMS(
        receiptNumber: String,
        phoneNumber: String,
        successListener: ClipHistoryListener.OnSendReceiptSMSSuccessListener,
        errorListener: ClipHistoryListener.OnErrorListener
    ) {
        CoroutineScope(bgThread).launch {
            // Listener callbacks run only inside the uiThread coroutine, never on the bgThread
            // scope that collects the flow.
            repository.resendReceiptSMS(receiptNumber, SMSReceiptRequest(phoneNumber)).collect { state ->
                CoroutineScope(uiThread).launch {
                    when (state) {
                        is RequestState.Success -> successListener.onSendReceiptSMSSuccess()
                        is RequestState.Failed -> when (state.error.statusCode) {
                            401 -> errorListener.onError(StatusCode.Session.INVALID_ACCESS_TOKEN)
                            500 -> errorListener.onError(StatusCode.ServiceRequest.CONNECTION_ERROR)
                            else -> errorListener.onError(StatusCode.PaymentHistory.PAYMENT_HISTORY_SEND_RECEIPT_SMS_FAILED)
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
