/*
 * Background job that uploads a payment's signature. The constructor reduces the Signature to a
 * media type plus either image bytes (JPG, PNG) or SVG text. onRun wraps whichever is set in an
 * OkHttp request body and posts it with the payment id and tracking id. Success is logged, a 4xx
 * cancels the job, and every other outcome throws NetworkFailedException so RequestJob retries.
 */
package com.ixvavex.payments.jobs

import com.birbit.android.jobqueue.Params
import com.ixvavex.payments.models.payment.external.PaymentType
import com.ixvavex.payments.models.payment.external.Signature
import okhttp3.MediaType
import okhttp3.RequestBody

internal class UploadSignatureJob(val paymentId: String,
                                  signature: Signature,
                                  private val paymentType: PaymentType,
                                  private val trackingId: String):
    RequestJob(
        Params(JobPriority.HIGH)
        .requireNetwork()
        .persist()
    ) {

    /**
     * For each signature kind exactly one of data and stringData is non-null; type holds the media
     * type string for the request body.
     */
    val data: ByteArray?
    val type: String?
    private val stringData: String?

    init {
        // Each branch assigns all three vals, which Kotlin requires for them to be initialized.
        when (signature) {
            is Signature.SVG -> {
                this.stringData = signature.data
                this.data = null
                this.type = signature.mediaType
            }
            is Signature.JPG -> {
                this.stringData = null
                this.data = signature.image
                this.type = signature.mediaType
            }
            is Signature.PNG -> {
                this.stringData = null
                this.data = signature.image
                this.type = signature.mediaType
            }
        }
    }

    override fun onRun() {
        // Image bytes are used when present; otherwise the SVG text is encoded as UTF-8.
        val requestBody = if (this.data != null) {
            RequestBody.create(MediaType.parse(this.type), this.data)
        } else {
            RequestBody.create(MediaType.parse(this.type), this.stringData?.toByteArray(Charsets.UTF_8))
        }

        // Only Basic payments are posted. Any other type throws NetworkFailedException, which
        // RequestJob treats as retryable.
        when (this.paymentType) {
            PaymentType.Basic -> {
                val service = JobServices.paymentService
                val response = service.postSignature(
                    requestBody, paymentId, trackingId
                ).execute()
                val code = response.code()
                // A 2xx with a null body is not a 4xx, so it falls through to
                // NetworkFailedException and is retried.
                if (response.isSuccessful && (response.body() != null)) {
                    println("Finished uploading image for paymentId: $paymentId")
                }
                else if (code in 400..499) {
                    throw RequestFailedException(code)
                } else {
                    throw NetworkFailedException()
                }
            }
            else -> throw NetworkFailedException()
        }
    }
}
