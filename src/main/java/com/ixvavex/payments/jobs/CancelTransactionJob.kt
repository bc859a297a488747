/*
 * Background job that cancels a payment, either by payment id or by transaction id and tracking
 * id, within 24 hours of its creation date. Each run first checks the age limit. It then calls the
 * matching cancel endpoint and classifies the result: confirmed cancellation is logged, a 4xx or a
 * non-cancelled status raises RequestFailedException (no retry), and other failures raise
 * NetworkFailedException (retry).
 */
package com.ixvavex.payments.jobs

import com.birbit.android.jobqueue.Params
import com.ixvavex.payments.services.responses.PaymentStatusResponse
import java.util.Date

/**
 * If both ids are set, paymentId takes precedence and transactionId is ignored.
 */
internal class CancelTransactionJob(private val paymentId: String?,
                                    private val transactionId: String?,
                                    private val trackingId: String,
                                    private val cancelReason: Int,
                                    private val creationDate: Date): RequestJob(
    Params(JobPriority.HIGH)
        .requireNetwork()
        .persist()
) {

    override fun onRun() {

        // Checked on every run, so a job retried past the deadline stops here; OutdatedException
        // falls into RequestJob's cancel branch.
        if (!isWithin24Hours()) {
            throw OutdatedException("Trying to cancel 24 hours after creation")
        }

        if (paymentId != null) {
            val response = JobServices.paymentService
                .cancelPayment(paymentId, cancelReason).execute()
            val code = response.code()
            // A 2xx whose body is missing or not Cancelled fails permanently with that 2xx code.
            // For example, a 200 with a null body yields RequestFailedException(200).
            if (response.isSuccessful &&
                (response.body()?.status != PaymentStatusResponse.PaymentPollingStatus.Cancelled)) {
                throw RequestFailedException(code)
            }
            else if (!response.isSuccessful ||
                (response.body()?.status != PaymentStatusResponse.PaymentPollingStatus.Cancelled)) {
                if (code in 400..499) {
                    throw RequestFailedException(code)
                }
                else {
                    throw NetworkFailedException()
                }
            }
            else {
                println("CancelTransactionJob: Cancel with paymentId $paymentId, status: ${response.body()!!.status}")
            }
        }
        else if (transactionId != null) {
            val response = JobServices.paymentService
                .cancelPaymentWithTransactionId(
                    transactionId,
                    cancelReason,
                    trackingId
                ).execute()
            val code = response.code()
            // Same rule as the payment id path: any 2xx without a Cancelled status is a permanent
            // failure.
            if (response.isSuccessful &&
                (response.body()?.status != PaymentStatusResponse.PaymentPollingStatus.Cancelled)) {
                throw RequestFailedException(code)
            }
            else if (response.isSuccessful &&
                (response.body() != null)) {
                println("CancelTransactionJob: Cancel with transactionId $transactionId, status: ${response.body()?.status}")
            }
            else if (code in 400..499) {
                throw RequestFailedException(code)
            } else {
                throw NetworkFailedException()
            }
        }
        else {
            // Neither id is set; a plain Exception is cancelled by RequestJob without retry.
            throw Exception("Neither ID exists!")
        }
    }

    private fun isWithin24Hours(): Boolean {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms fits in an Int. A payment created 25 hours ago fails
        // this test.
        return creationDate.time > System.currentTimeMillis() - 1000 * 60 * 60 * 24
    }
}
