/*
 * Declares the backend operations the history feature depends on: searching transactions, loading
 * one transaction's detail, refunding and checking refund status, and sending or resending
 * receipts by SMS or email. Every call is suspend and yields a Flow of RequestState, so
 * implementations report their result through the flow's emissions.
 */
package com.ixvavex.payments.history.data.source

import com.ixvavex.common.models.RequestState
import com.ixvavex.payments.history.domain.requests.EmailReceiptRequest
import com.ixvavex.payments.history.domain.requests.SMSReceiptRequest
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.services.responses.PaymentCancelResponse
import kotlinx.coroutines.flow.Flow

interface HistoryDataSource {

    suspend fun search(searchQuery: Map<String, String>): Flow<RequestState<List<Transaction>>>

    suspend fun detail(receiptNumber: String, timeZone: String): Flow<RequestState<Transaction>>

    suspend fun refund(receiptNumber: String): Flow<RequestState<PaymentCancelResponse>>

    /**
     * Returns the same PaymentCancelResponse type as refund and is keyed by the same receipt
     * number.
     */
    suspend fun refundStatus(receiptNumber: String): Flow<RequestState<PaymentCancelResponse>>

    suspend fun sendReceiptSMS(paymentID: String, smsRequest: SMSReceiptRequest): Flow<RequestState<Boolean>>

    suspend fun resendReceiptSMS(receiptNumber: String, smsRequest: SMSReceiptRequest): Flow<RequestState<Boolean>>

    suspend fun sendReceiptEmail(paymentID: String, emailRequest: EmailReceiptRequest): Flow<RequestState<Boolean>>

    suspend fun resendReceiptEmail(receiptNumber: String, emailRequest: EmailReceiptRequest): Flow<RequestState<Boolean>>
}
