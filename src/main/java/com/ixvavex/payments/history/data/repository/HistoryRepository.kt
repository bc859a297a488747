/*
 * Passes every payment-history call straight through to the HistoryDataSource given at
 * construction, with no caching, mapping or error handling of its own. Each method is suspend and
 * hands back the source's Flow of RequestState unchanged, so whatever states the source emits
 * reach the caller as they are, and collecting the Flow is up to the caller.
 */
package com.ixvavex.payments.history.data.repository

import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.history.data.source.HistoryDataSource
import com.ixvavex.payments.history.domain.requests.EmailReceiptRequest
import com.ixvavex.payments.history.domain.requests.SMSReceiptRequest
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.services.responses.PaymentCancelResponse
import kotlinx.coroutines.flow.Flow

class HistoryRepository(
    private val dataSource: HistoryDataSource
) {

    /**
     * The map is forwarded as is; SearchParamsRequest builds maps of this shape from a page, a
     * timezone and one search criterion.
     */
    suspend fun search(searchQuery: Map<String, String>): Flow<RequestState<List<Transaction>>> = dataSource.search(searchQuery)

    suspend fun detail(receiptNumber: String, timeZone: String): Flow<RequestState<Transaction>> = dataSource.detail(receiptNumber, timeZone)

    suspend fun refund(receiptNumber: String): Flow<RequestState<PaymentCancelResponse>> = dataSource.refund(receiptNumber)

    suspend fun refundStatus(receiptNumber: String): Flow<RequestState<PaymentCancelResponse>> = dataSource.refundStatus(receiptNumber)


    /**
     * The send variants are keyed by payment ID, while the resend variants take a receipt number;
     * the request body passes through untouched.
     */
    suspend fun sendReceiptSMS(paymentID: String, smsRequest: SMSReceiptRequest): Flow<RequestState<Boolean>> = dataSource.sendReceiptSMS(paymentID, smsRequest)

    suspend fun resendReceiptSMS(receiptNumber: String, smsRequest: SMSReceiptRequest): Flow<RequestState<Boolean>> = dataSource.resendReceiptSMS(receiptNumber, smsRequest)

    suspend fun sendReceiptEmail(paymentID: String, emailRequest: EmailReceiptRequest): Flow<RequestState<Boolean>> = dataSource.sendReceiptEmail(paymentID, emailRequest)

    suspend fun resendReceiptEmail(receiptNumber: String, emailRequest: EmailReceiptRequest): Flow<RequestState<Boolean>> = dataSource.resendReceiptEmail(receiptNumber, emailRequest)

}
