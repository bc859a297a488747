/*
 * Background job that asks the terminal payment service to cancel a payment's signature by payment
 * id. It sorts the response into a logged success or an exception, and RequestJob uses that
 * exception to decide between retry and cancel.
 */
package com.ixvavex.payments.jobs

import com.birbit.android.jobqueue.Params
import com.ixvavex.network.ClipServer
import com.ixvavex.payments.services.PaymentService
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * High priority, persisted, and run only when the network is available.
 */
internal class CancelApprovedTransactionJob(private val paymentId: String, private val receiptNo: String): RequestJob(
    Params(JobPriority.HIGH)
        .requireNetwork()
        .persist()
    ), KoinComponent {

    /**
     * Resolved lazily through Koin from the named terminal server definition on first access.
     */
    private val server: ClipServer<PaymentService> by inject(named("clip-terminal-terminal-retrofit-server"))

    override fun onRun() {
        // A 2xx with an empty body is not a 4xx, so it ends in NetworkFailedException and is
        // retried.
        val response = server.endpoint.signatureCancel(paymentId).execute()
        val code = response.code()
        if (response.isSuccessful && (response.body() != null)) {
            println("CancelApprovedTransactionJob: Cancel with paymentId $paymentId, status: ${response.body()?.status}")
        }
        else if (code in 400..499) {
            // A 4xx rejects the request itself, so RequestJob cancels the job instead of retrying.
            throw RequestFailedException(code)
        } else {
            throw NetworkFailedException()
        }
    }
}
