/*
 * Declares the payments backend endpoints for Retrofit, which generates the implementation from
 * the annotations; each method returns an unexecuted Call that the caller must execute or enqueue.
 * The endpoints cover charging, terms, signatures, EMV results, cancellations and refunds,
 * receipts, limits, installments, transaction lookup and remote payment requests. Paths beginning
 * with "/" resolve from the host root of the base URL and drop any path it has, while the
 * "paymentreqmd" paths resolve relative to the base URL's path. Retrofit URL-encodes each @Path
 * value, so an id containing "/" stays one segment.
 */
package com.ixvavex.payments.services

import com.ixvavex.payments.history.domain.requests.EmailReceiptRequest
import com.ixvavex.payments.history.domain.requests.SMSReceiptRequest
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.internal.InternalPayment
import com.ixvavex.payments.remotepayment.domain.requests.NewRemotePaymentBody
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentDetailResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentHistoryResponse
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse
import com.ixvavex.payments.services.requests.EmvAbbreviatedResultRequest
import com.ixvavex.payments.services.requests.EmvFullResultRequest
import com.ixvavex.payments.services.requests.InstallmentRequest
import com.ixvavex.payments.services.requests.LimitRequest
import com.ixvavex.payments.services.requests.ProvideTermRequest
import com.ixvavex.payments.services.requests.TokenizeCardRequest
import com.ixvavex.payments.services.responses.EmvOnlineResponse
import com.ixvavex.payments.services.responses.InstallmentTermsResponse
import com.ixvavex.payments.services.responses.LimitStatusResponse
import com.ixvavex.payments.services.responses.PaymentCancelResponse
import com.ixvavex.payments.services.responses.PaymentResponse
import com.ixvavex.payments.services.responses.PaymentStatusResponse
import com.ixvavex.payments.services.responses.SignatureUploadResponse
import com.ixvavex.payments.services.responses.TokenizeCardResponse
import com.ixvavex.terminal.models.DeviceLimits
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

internal interface PaymentService {

    /**
     * The vendor Accept media type is sent only on requests annotated with it, here and on
     * provideTerm and getDeviceLimits.
     */
    @Headers("Accept: application/vnd.com.ixvavex.v2+json")
    @POST("/api/payment")
    fun chargePayment(@Body chargeRequest: InternalPayment): Call<PaymentResponse>

    @Headers("Accept: application/vnd.com.ixvavex.v2+json")
    @POST("/api/term")
    fun provideTerm(@Body provideTermRequest: ProvideTermRequest): Call<PaymentResponse>

    /**
     * Call<Void> discards any response body, so callers of this and the other Void endpoints can
     * judge success only from the HTTP status.
     */
    @POST("/api/cleanup")
    fun cleanup(@Body payment: InternalPayment): Call<Void>

    /**
     * The quoted part name yields a Content-Disposition with field name file and filename
     * file1.svg; the tracking id travels in the id-mdc header.
     */
    @POST("/api/signature/{paymentId}")
    @Multipart
    fun postSignature(
        @Part("file\"; filename=\"file1.svg\" ") signatureImage: RequestBody,
        @Path("paymentId") paymentId: String,
        @Header("id-mdc") trackingId: String
    ): Call<SignatureUploadResponse>

    @POST("/api/signature/signaturePage/{paymentId}")
    fun signatureReached(@Path("paymentId") paymentId: String): Call<Void>

    /**
     * Each map entry becomes one query parameter, so the caller chooses the filters.
     */
    @GET("/api/transaction/search")
    fun search(@QueryMap params: Map<String, String>): Call<List<Transaction>>

    /**
     * The reason code goes in query parameter r: payment abc with reason 2 requests
     * /api/payment/cancel/abc?r=2.
     */
    @POST("/api/payment/cancel/{paymentId}")
    fun cancelPayment(@Path("paymentId") paymentId: String, @Query("r") reason: Int): Call<PaymentStatusResponse>

    @POST("/api/payment/signatureCancel/{paymentId}")
    fun signatureCancel(@Path("paymentId") paymentId: String): Call<PaymentCancelResponse>

    @POST("/api/receipt/sms/{paymentId}")
    fun sendSmsReceipt(@Path("paymentId") paymentId: String, @Body smsRequest: SMSReceiptRequest): Call<Void>

    /**
     * Resending addresses the receipt by receipt number instead of payment id; the email pair
     * below follows the same split.
     */
    @POST("/api/receipt/sms/receipt/{receiptNo}")
    fun resendSmsReceipt(@Path("receiptNo") receiptNo: String, @Body smsRequest: SMSReceiptRequest): Call<Void>

    @POST("/api/receipt/email/{paymentId}")
    fun sendEmailReceipt(@Path("paymentId") paymentId: String, @Body emailRequest: EmailReceiptRequest): Call<Void>

    @POST("/api/receipt/email/receipt/{receiptNo}")
    fun resendEmailReceipt(@Path("receiptNo") receiptNo: String, @Body emailRequest: EmailReceiptRequest): Call<Void>

    /**
     * Same cancellation as cancelPayment, but keyed by transaction id and carrying the id-mdc
     * tracking header.
     */
    @POST("/api/payment/cancel/transaction/{transactionId}")
    fun cancelPaymentWithTransactionId(@Path("transactionId") transactionId: String, @Query("r") reason: Int, @Header("id-mdc") trackingId: String): Call<PaymentStatusResponse>

    @GET("/api/merchant/device/config")
    @Headers("Accept: application/vnd.com.ixvavex.v2+json")
    fun getDeviceLimits(): Call<DeviceLimits>

    @GET("/api/payment/status/{paymentId}")
    fun paymentStatus(@Path("paymentId") paymentId: String): Call<PaymentStatusResponse>

    /**
     * The timezone is passed as a query parameter alongside the receipt number in the path.
     */
    @GET("/api/transaction/detail/{receipt_no}")
    fun transactionDetail(@Path("receipt_no") receiptNumber: String, @Query("timezone") timezone: String): Call<Transaction>

    @POST("/api/limit")
    fun checkLimit(@Body limitRequest: LimitRequest): Call<LimitStatusResponse>

    @POST("/api/payment/points")
    fun chargePointsPayment(@Body chargeRequest: InternalPayment): Call<PaymentStatusResponse>

    @POST("/api/payment/emv/abbrResult")
    fun postEmvAbbrResult(@Body emvRequest: EmvAbbreviatedResultRequest): Call<Void>

    @POST("/api/payment/emv/fullResult/{paymentId}")
    fun postEmvFullResult(@Path("paymentId") paymentId: String, @Body emvRequest: EmvFullResultRequest): Call<Void>

    @POST("/api/payment/token")
    fun tokenizeCard(@Body tokenizeRequest: TokenizeCardRequest): Call<TokenizeCardResponse>

    @POST("/api/installment")
    fun checkCardInstallmentEligibility(@Body installmentRequest: InstallmentRequest): Call<InstallmentTermsResponse>

    /**
     * The amount is sent as text exactly as given, URL-encoded, e.g. amount=150.00.
     */
    @GET("/api/installment/merchant")
    fun checkMerchantInstallmentEligibility(@Query("amount") amount: String): Call<InstallmentTermsResponse>

    @POST("/api/payment/cancel/receipt/{receiptNo}")
    fun refund(@Path("receiptNo") receiptNumber: String): Call<PaymentCancelResponse>

    /**
     * Reads the cancellation state for the same receipt number that refund posts to.
     */
    @GET("/api/payment/cancelStatus/{receiptNo}")
    fun refundStatus(@Path("receiptNo") receiptNumber: String): Call<PaymentCancelResponse>

    @GET("/api/payment/emv/onlineStatus/{paymentId}")
    fun getEmvOnlineStatus(@Path("paymentId") paymentId: String): Call<EmvOnlineResponse>

    /**
     * Takes arbitrary filters as query parameters, like search above.
     */
    @GET("paymentreqmd/paymentrequests")
    fun searchRemotePayment(@QueryMap params: Map<String, String>): Call<RemotePaymentHistoryResponse>

    @POST("paymentreqmd")
    fun createRemotePayment(@Body paymentRequestBody: NewRemotePaymentBody): Call<RemotePaymentInfoResponse>

    /**
     * The GET here and the DELETE below share one path; only the HTTP method separates detail
     * lookup from cancellation.
     */
    @GET("paymentreqmd/{payment_request_id}")
    fun getRemotePaymentDetail(@Path("payment_request_id") paymentRequestCode: String): Call<RemotePaymentDetailResponse>

    @DELETE("paymentreqmd/{payment_request_id}")
    fun cancelRemotePayment(@Path("payment_request_id") paymentRequestCode: String): Call<RemotePaymentDetailResponse>
}
