/*
 * Background job that sends a payment to the service's cleanup endpoint. The payment is kept as a
 * JSON string and rebuilt on each run; any 2xx counts as done, a 4xx cancels the job, and other
 * statuses are retried.
 */
package com.ixvavex.payments.jobs

import com.birbit.android.jobqueue.Params
import com.ixvavex.payments.models.payment.internal.InternalPayment

class CleanupTransactionJob internal constructor(payment: InternalPayment): RequestJob(
    Params(JobPriority.HIGH)
        .requireNetwork()
        .persist()
) {

    /**
     * Serialized once at construction, so later changes to the passed payment object do not affect
     * what is sent.
     */
    private val paymentJSON = JobServices.serialize(payment)

    override fun onRun() {
        // A null result, possible when a mock deserializer is set, raises
        // PaymentDeserializationException, which RequestJob cancels without retry.
        val payment = JobServices.deserialize(paymentJSON, InternalPayment::class.java)
            ?: throw PaymentDeserializationException(
                "Payment did not deserialize $paymentJSON"
            )
        val response = JobServices.paymentService.cleanup(payment).execute()

        val code = response.code()

        if (response.isSuccessful) {
            println("CleanupTransactionJob successfully cleaned up payment: $paymentJSON")
        }
        else if (code in 400..499) {
            throw RequestFailedException(code)
        } else {
            throw NetworkFailedException()
        }
    }
}
