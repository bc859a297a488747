/*
 * Polls the terminal server for the cancellation status of a receipt, using a ClipServer that Koin
 * injects lazily under a named qualifier. The caller suspends between attempts and gets true only
 * for a processed refund.
 */
package com.ixvavex.payments.payment

import com.ixvavex.network.ClipServer
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.services.responses.PaymentCancelResponse.PaymentCancelStatus
import kotlinx.coroutines.delay
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

internal object CancelOnSignaturePollingManager : KoinComponent {
    private val server: ClipServer<PaymentService> by inject(named("clip-terminal-terminal-retrofit-server"))

    // Polls the refund status until it reaches a final state or the attempts run out.
    suspend fun pollForCancelStatus(receiptNo: String): Boolean {
        // At most 100 requests are made, with a 500 ms delay after each non-final one, so about 50
        // seconds of waiting plus request time.
        for (i in 0 until 100) {
            try {
                val responsePeek = server.endpoint.refundStatus(receiptNo).execute()
                // An unsuccessful response, a missing body or any other status falls through to
                // the next attempt.
                if (responsePeek.isSuccessful) {
                    when (responsePeek.body()?.status) {
                        PaymentCancelStatus.Processed -> return true
                        PaymentCancelStatus.RefundUnavailable,
                        PaymentCancelStatus.Error,
                        PaymentCancelStatus.Timeout -> return false
                        else -> Unit
                    }
                }
            } catch (e: Exception) {
                // A failed request counts as still pending too.
                println(e)
            }
            delay(500)
        }
        return false
    }
}
