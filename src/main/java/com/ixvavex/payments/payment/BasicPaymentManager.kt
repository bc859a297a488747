/*
 * Runs a single payment through its server calls. setPayment fills the shared PaymentHolder,
 * checkLimit obtains a transaction id, and startPayment charges. Each status that comes back
 * passes through checkStatus, which reports approval or decline to the connected PaymentProcessor,
 * polls again, or asks for EMV online data. Every network callback reports through the processor,
 * so connect must be called first; otherwise reading the lateinit processor throws. Failures go
 * through chargeError, which queues a cancel job, resets holder and polling state, and notifies
 * the processor, while cancel, cleanup and signature upload run as JobQueue background jobs.
 */
package com.ixvavex.payments.payment

import android.util.Log
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.scale2RoundHalfUp
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueue
import com.ixvavex.network.extensions.enqueueEmptyResult
import com.ixvavex.network.extensions.executeCall
import com.ixvavex.network.model.EmptyResult
import com.ixvavex.network.model.Result
import com.ixvavex.payments.jobs.CancelTransactionJob
import com.ixvavex.payments.jobs.CleanupTransactionJob
import com.ixvavex.payments.jobs.JobQueue
import com.ixvavex.payments.jobs.UploadSignatureJob
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentType
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.PaymentInfoSubtype
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.payments.models.payment.internal.cards.SwipeCard
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.services.requests.Client
import com.ixvavex.payments.services.requests.EmvAbbreviatedResultRequest
import com.ixvavex.payments.services.requests.EmvFullResultRequest
import com.ixvavex.payments.services.requests.LimitRequest
import com.ixvavex.payments.services.requests.ProvideTermRequest
import com.ixvavex.payments.services.responses.LimitStatusResponse.LimitCheckStatus
import com.ixvavex.payments.services.responses.PaymentCancelResponse.PaymentCancelStatus
import com.ixvavex.payments.services.responses.PaymentResponse.PaymentResponseType
import com.ixvavex.payments.services.responses.PaymentStatusResponse
import com.ixvavex.payments.services.responses.PaymentStatusResponse.PaymentPollingStatus
import com.ixvavex.payments.services.responses.SubStatus.SubStatusDetail
import com.ixvavex.payments.storage.TransactionDB
import com.ixvavex.terminal.CancelTransactionReason
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.HardwareCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps per-payment data in paymentHolder. The only state held here is the two EMV flags and the
 * processor.
 */
class BasicPaymentManager internal constructor(
    private val transactionDb : TransactionDB,
    internal val server : ClipServer<PaymentService>,
    private val paymentHolder : PaymentHolder,
    private val pollingManager: PollingManager,
    private val jobQueue: JobQueue
) : PaymentManager {

    /**
     * Assigned by connect and read by every callback, including the zero-amount check at the start
     * of checkLimit.
     */
    private lateinit var processor: PaymentProcessor
    /**
     * Works as a test-and-set guard so that only the first postFullEmvResult call posts. It is
     * cleared by setPayment and by resetSentFullEmvResult.
     */
    private var sentFullEmvResult = AtomicBoolean(false)
    /**
     * Set when online status is fetched with no chip inserted. The next EmvContext status then
     * declines instead of polling, and clears the flag.
     */
    private var transactionDeclined: Boolean = false

    init {
        // Resets the injected holder and polling manager at construction, so nothing carried in
        // the holder from earlier use survives.
        clearTransactionData()
    }

    override fun setPayment(payment: Payment, location: Location) {
        // Clearing the flag lets a new payment post its full EMV result again.
        sentFullEmvResult.getAndSet(false)
        // The invoice, cart and order ids are assigned after reset, so the reset cannot overwrite
        // them.
        paymentHolder.reset(payment.amount.scale2RoundHalfUp(), location)
        paymentHolder.invoiceId = payment.invoiceId
        paymentHolder.cartId = payment.cartId
        paymentHolder.paymentOrder = payment.paymentOrder
    }

    override var paymentMethod: PaymentMethod
        get() = paymentHolder.paymentMethod
        set(value) {
            paymentHolder.paymentMethod = value
        }

    override var card: Card?
        get() = paymentHolder.card
        set(value) {
            paymentHolder.card = value
        }

    /**
     * Only a SwipeCard takes the CVV. Any other card, or no card, ignores it without error.
     */
    override fun setCvv(cvv: CVV) {
        val card = paymentHolder.card
        if (card is SwipeCard) {
            card.setCvv(cvv)
        }
    }

    override var paymentInfo: PaymentInfo
        get() = paymentHolder.paymentInfo
        set(value) {
            paymentHolder.paymentInfo = value
        }

    override var requiresPin: Boolean
        get() = paymentHolder.requiresPin
        set(value) {
            paymentHolder.requiresPin = value
        }

    override fun setInstallment(installment: Installment) {
        paymentHolder.installment = installment
    }

    override fun setTip(tip: Tip) {
        paymentHolder.tip = tip
    }

    override fun connect(processor: PaymentProcessor) {
        this.processor = processor
    }

    override fun checkLimit(client: Client) {
        val payment = paymentHolder.internalPayment()

        // The tracking id is kept as mdc and later passed, or an empty string when null, to the
        // signature and cancel jobs.
        paymentHolder.mdc = server.api.trackingId

        // BigDecimal equals also compares scale, so compareTo is used to match 0.00 with ZERO; the amount
        // comes from the holder, which setPayment fills with a value scaled to two places.
        if (payment.amount.compareTo(BigDecimal.ZERO) == 0) {
            processor.onLimitCheckFailed(TerminalError.LimitCheck.ZeroAmount)
            return
        }

        // A missing location fails before any request is sent.
        val clipLocation = paymentHolder.location
        if (clipLocation == null) {
            processor.onLimitCheckFailed(TerminalError.LimitCheck.NoLocation)
            return
        }

        val request = LimitRequest(client, payment, clipLocation)

        server.endpoint.checkLimit(request).enqueue { result ->
            if (result is Result.Success) {
                val limitStatusResponse = result.value
                val status = limitStatusResponse?.status

                if (limitStatusResponse != null && status != null) {
                    when (status) {

                        LimitCheckStatus.Ok -> {
                            // The transaction id goes into the holder and the database before
                            // success is reported, because provideTerm and CancelTransactionJob
                            // read it from the holder.
                            paymentHolder.transactionId = limitStatusResponse.transactionId

                            transactionDb.save(limitStatusResponse.transactionId)
                            processor.onLimitCheckSuccess()
                        }

                        LimitCheckStatus.Failed -> {
                            processor.onLimitCheckFailed(TerminalError.LimitCheck.Failed)
                        }
                    }
                }

            } else if (result is Result.Failure) {
                // Only a failure whose cause is a SocketTimeoutException maps to Timeout. Any
                // other failure wraps the exception in Request.
                if (result.exception.cause is SocketTimeoutException) {
                    processor.onLimitCheckFailed(TerminalError.LimitCheck.Timeout)

                } else {
                    processor.onLimitCheckFailed(TerminalError.LimitCheck.Request(result.exception))
                }
            }
        }
    }

    override fun startPayment(capabilities: HardwareCapabilities?) {
        paymentHolder.capabilities = capabilities

        // Points payments use chargePointsPayment, whose body is a status directly. Every other
        // method goes through chargePayment, which may answer with installments instead.
        if (paymentHolder.paymentMethod == PaymentMethod.Points) {
            chargePointsPayment()
        } else {
            chargePayment()
        }
    }

    override fun chargePayment() {
        val payment = paymentHolder.internalPayment()
        // Capabilities here come from the processor, not from the value stored by startPayment.
        payment.hardwareCapabilities = processor.getHardWareCapabilities()

        server.endpoint.chargePayment(payment).enqueue { result ->
            if (result is Result.Success) {
                // The response type is matched on its enum value string. A status stores paymentId
                // and receiptId before checkStatus, so later polling has an id. Installment
                // options go to the processor, and provideTerm is the method here that sends a
                // chosen Installment back.
                if (result.value?.type == PaymentResponseType.STATUS.value) {
                    val status = result.value?.statusResponse
                    if (status != null) {
                        paymentHolder.paymentId = status.paymentId
                        paymentHolder.receiptId = status.receiptId
                        checkStatus(status)
                    }

                } else if (result.value?.type == PaymentResponseType.INSTALLMENT.value) {
                    val installments = result.value?.installmentResponse
                    if (installments != null) {
                        processor.onGetInstallments(installments)
                    }
                }

            } else if (result is Result.Failure) {
                // Any request failure cancels the transaction, resets state and reports the
                // exception.
                chargeError(TerminalError.Payment.Request(result.exception), CancelTransactionReason.Internal.Http.ChargePayment)
                Log.e("BasicPaymentManager", "ChargePayment() Error -> " +
                        "TerminalError.Payment.Request(${result.exception}), " +
                        "CancelTransactionReason.Internal.Http.ChargePayment")
            }
        }
    }

    override fun postFullEmvResult(tlv: String) {
        // getAndSet returns the previous value, so the first call sees false and proceeds. Later
        // calls are dropped until a reset, even when the first call stopped at the missing-id
        // check.
        if (!sentFullEmvResult.getAndSet(true)) {
            val paymentId = paymentHolder.paymentId
            if (paymentId.isNullOrEmpty()) {
                chargeError(TerminalError.Payment.Other, CancelTransactionReason.Internal.Validation.MissingPaymentId)
                Log.e("BasicPaymentManager", "PostFullEmvResult() Error -> " +
                        "TerminalError.Payment.Other, " +
                        "CancelTransactionReason.Internal.Validation.MissingPaymentId")
                return
            }

            val request = EmvFullResultRequest(tlv)
            // Success needs no action, because the outcome arrives through the next polled status.
            server.endpoint.postEmvFullResult(paymentId, request).enqueueEmptyResult { result ->
                if (result is EmptyResult.Success) {
                    // no-op

                } else if (result is EmptyResult.Failure) {
                    chargeError(TerminalError.Payment.Request(result.exception), CancelTransactionReason.Internal.Http.PostEMVFullResult)
                    Log.e("BasicPaymentManager", "PostFullEmvResult() Error -> " +
                            "TerminalError.Payment.Request, " +
                            "CancelTransactionReason.Internal.Http.PostEMVFullResult")
                }
            }
        }
    }

    override fun uploadSignature(paymentId: String, signature: Signature) {
        // The upload is queued as a background job tagged PaymentType.Basic, and no result comes
        // back to the processor.
        jobQueue.addJobInBackground(
            UploadSignatureJob(
                paymentId,
                signature,
                PaymentType.Basic,
                paymentHolder.mdc.orEmpty()
            )
        )
    }

    override fun postAbbrEmvResult(result: String) {
        val paymentId = paymentHolder.paymentId
        // Nothing is posted without a payment id, and the response is ignored.
        if (paymentId != null) {
            server.endpoint.postEmvAbbrResult(EmvAbbreviatedResultRequest(paymentId, result)).enqueueEmptyResult {}
        }
    }

    override fun resetSentFullEmvResult() {
        // Clears both guards so a new EMV round can request online status and post its full result
        // again.
        paymentHolder.emvStatusRequested = false
        sentFullEmvResult.getAndSet(false)
    }

    override fun cancelTransaction(reason: CancelTransactionReason) {
        // An approved payment is cleaned up rather than cancelled. Otherwise a cancel job gets
        // both ids, either of which may be null, plus the reason value and the current time.
        if (paymentHolder.paymentApproved) {
            cleanupTransaction()
        } else {
            val job = CancelTransactionJob(
                    paymentHolder.paymentId,
                    paymentHolder.transactionId,
                    paymentHolder.mdc.orEmpty(),
                    reason.value,
                    Date())
            jobQueue.addJobInBackground(job)
        }
    }

    override fun cancelApprovedTransaction(done: (cancelled: Boolean) -> Unit) {
        val paymentId = paymentHolder.paymentId
        val receiptId = paymentHolder.receiptId

        // Both ids are needed. Without them done(false) runs at once on the caller's thread.
        if (paymentId != null && receiptId != null) {
            // done is invoked from this coroutine on bgThread, not on the caller's thread.
            CoroutineScope(bgThread).launch {
                val result = withContext(bgThread) {
                    server.endpoint.signatureCancel(paymentId).executeCall()
                }

                var cancelled = false

                if (result is Result.Success) {
                    // Requested blocks on polling by receiptId until
                    // CancelOnSignaturePollingManager returns its outcome. Processed and
                    // RefundAvailable count as cancelled. Any other status, a null body or a
                    // failed call leaves cancelled false.
                    when (result.value?.status) {

                        PaymentCancelStatus.Requested -> {
                            cancelled = CancelOnSignaturePollingManager.pollForCancelStatus(receiptId)
                        }

                        PaymentCancelStatus.Processed,
                        PaymentCancelStatus.RefundAvailable -> {
                            cancelled = true
                        }
                        else -> {}
                    }
                }

                done(cancelled)
            }

        } else {
            done(false)
        }
    }

    override fun clearTransactionData() {
        paymentHolder.reset()
        pollingManager.reset()
    }

    /**
     * These getters read the holder on each access, so they change after clearTransactionData.
     */
    override val externalPayment get() = paymentHolder.externalPayment()
    override val total get() = paymentHolder.totalAmount()
    override val paymentId get() = paymentHolder.paymentId

    override fun provideTerm(installment: Installment) {
        val transactionId = paymentHolder.transactionId

        if (transactionId == null) {
            chargeError(TerminalError.Payment.Other, CancelTransactionReason.Internal.Validation.MissingTransactionId)
            Log.e("BasicPaymentManager", "ProvideTerm() Error -> " +
                    "TerminalError.Payment.Other, " +
                    "CancelTransactionReason.Internal.Validation.MissingTransactionId")
            return
        }

        // Months below 12 are zero-padded to two digits: 3 becomes "03", while 12 and 18 stay "12"
        // and "18". A null month count sends a null term.
        val term = installment.numberOnMonths()?.let {
            if (it < 12) {
                "0$it"
            } else {
                it.toString()
            }
        }

        server.endpoint.provideTerm(ProvideTermRequest(term, transactionId)).enqueue { result ->
            if (result is Result.Success) {
                // Only paymentId is updated here, not receiptId. A success with no status body is
                // handled the same way as a failed request.
                val statusResponse = result.value?.statusResponse

                if (statusResponse != null) {
                    paymentHolder.paymentId = statusResponse.paymentId
                    checkStatus(statusResponse)

                } else {
                    chargeError(TerminalError.Payment.Other, CancelTransactionReason.Internal.Other.User)
                    Log.e("BasicPaymentManager", "ProvideTerm() Error -> " +
                            "TerminalError.Payment.Other, " +
                            "CancelTransactionReason.Internal.Other.User")
                }

            } else if (result is Result.Failure) {
                chargeError(TerminalError.Payment.Other, CancelTransactionReason.Internal.Other.User)
                Log.e("BasicPaymentManager", "ProvideTerm() Error -> " +
                        "TerminalError.Payment.Other, " +
                        "CancelTransactionReason.Internal.Other.User")
            }
        }
    }

    private fun chargePointsPayment() {
        val payment = paymentHolder.internalPayment()

        // The response is itself the status. With a null body, the ids become null and checkStatus
        // falls through to its empty branch.
        server.endpoint.chargePointsPayment(payment).enqueue { result ->
            if (result is Result.Success) {
                paymentHolder.paymentId = result.value?.paymentId
                paymentHolder.receiptId = result.value?.receiptId
                checkStatus(result.value)

            } else if (result is Result.Failure) {
                chargeError(TerminalError.Payment.Request(result.exception), CancelTransactionReason.Internal.Http.ChargePointsPayment)
            }
        }
    }

    /**
     * Central dispatch for every charge, term and poll response. The polling loop runs Polling to
     * checkPollingTimeout, then pollPaymentStatus, then back here.
     */
    private fun checkStatus(responseStatus: PaymentStatusResponse?) {
        val subStatusDetail : SubStatusDetail? = responseStatus?.subStatus?.subStatusDetail
        when (responseStatus?.status) {
            PaymentPollingStatus.ApprovedAppPending -> approvePayment()

            // An Approved NFC_EMV_SIGNATURE payment is finished as contactless. ApprovedAppPending
            // and other subtypes are approved directly.
            PaymentPollingStatus.Approved -> when (paymentInfo.subtype) {
                PaymentInfoSubtype.NFC_EMV_SIGNATURE -> finishContactlessTransaction()
                else -> approvePayment()
            }

            PaymentPollingStatus.Polling -> checkPollingTimeout()

            // The first EmvContext requests online status once, guarded by emvStatusRequested, and
            // keeps polling. After a no-chip response has set transactionDeclined, the next
            // EmvContext declines and clears the flag.
            PaymentPollingStatus.EmvContext -> {
                if (this.transactionDeclined) {
                    declinePayment(subStatusDetail)
                    this.transactionDeclined = false
                } else {
                    requestOnlineStatus()
                    checkPollingTimeout()
                }
            }

            // The terminal failure states listed below all decline with the server's sub-status
            // detail. Unlisted or null statuses do nothing.
            PaymentPollingStatus.Declined -> declinePayment(subStatusDetail)

            PaymentPollingStatus.FraudCheckFailed -> declinePayment(subStatusDetail)
            PaymentPollingStatus.InvalidData -> declinePayment(subStatusDetail)
            PaymentPollingStatus.Cancelled -> declinePayment(subStatusDetail)
            PaymentPollingStatus.OtherError -> declinePayment(subStatusDetail)
            PaymentPollingStatus.CancelError -> declinePayment(subStatusDetail)
            PaymentPollingStatus.Refunded -> declinePayment(subStatusDetail)

            PaymentPollingStatus.CancelRequested -> declinePayment(subStatusDetail)

            PaymentPollingStatus.ReversalRequested -> declinePayment(subStatusDetail)
            PaymentPollingStatus.ReversalError -> declinePayment(subStatusDetail)

            else -> {}
        }
    }

    private fun checkPollingTimeout() {
        // pollingManager chooses between the lambdas: the first polls again, and the second ends
        // the payment with a Timeout error.
        pollingManager.checkPolling({
            pollPaymentStatus()

        }, {
            chargeError(TerminalError.Payment.Timeout, CancelTransactionReason.Internal.TransactionFlow.PollTimeout)
        })
    }


    override fun checkDeclineReason() {
        // Fetches a fresh status, which reaches the processor through checkStatus.
        pollPaymentStatus()
    }

    private fun pollPaymentStatus() {
        // The processor is told about polling before the id check, so it hears this even when
        // polling fails at once.
        processor.onPollingPayment()
        val paymentId = paymentHolder.paymentId

        if (paymentId == null) {
            chargeError(TerminalError.Payment.Other, CancelTransactionReason.Internal.Validation.MissingPaymentId)
            Log.e("BasicPaymentManager", "PollPaymentStatus() Error -> " +
                    "TerminalError.Payment.Other, " +
                    "CancelTransactionReason.Internal.Validation.MissingPaymentId")
            return
        }

        server.endpoint.paymentStatus(paymentId).enqueue { result ->
            if (result is Result.Success) {
                paymentHolder.receiptId = result.value?.receiptId
                checkStatus(result.value)

            } else if (result is Result.Failure) {
                val cause = result.exception.cause
                // An unknown host means the device is offline. The processor is told to reconnect
                // and polling re-enters the timeout check, so retries continue until
                // pollingManager reports a timeout. A socket timeout is reported as a lost
                // connection.
                if (cause is UnknownHostException) {
                    processor.onAttemptReconnection()
                    checkPollingTimeout()

                } else if (cause is SocketTimeoutException) {
                    chargeError(TerminalError.Payment.LostConnection, CancelTransactionReason.Internal.Http.PollPaymentStatus)

                } else {
                    chargeError(TerminalError.Payment.Request(result.exception), CancelTransactionReason.Internal.Http.PollPaymentStatus)
                }
            }
        }
    }

    private fun requestOnlineStatus() {
        // Allows one online status request per EMV round, until resetSentFullEmvResult clears the
        // flag.
        if (paymentHolder.emvStatusRequested) {
            return
        }

        // Chip state is read before the request, so the response is judged by the card's state at
        // request time.
        val chipInserted = isChipInserted()
        val payId = paymentHolder.paymentId
        // This path calls onPaymentFailed directly. It queues no cancel job and resets no state.
        if (payId == null) {
            this.processor.onPaymentFailed(TerminalError.Payment.Other)
            return
        }

        processor.onRetrievingFullEmv()
        // The flag is set before enqueueing, so an EmvContext status arriving during the request
        // does not start a second one.
        paymentHolder.emvStatusRequested = true

        server.endpoint.getEmvOnlineStatus(payId).enqueue { result ->
            if (result is Result.Success) {
                // Without a chip, the server data is replaced by CARD_RSP_DECLINED and the decline
                // is deferred to the next EmvContext status. With a chip, onlineResult is passed
                // on, or an empty string when absent.
                if (!chipInserted) {
                    this.transactionDeclined = true
                    this.processor.onOnlineProcessResultReceived(CARD_RSP_DECLINED)

                } else {
                    val onlineStatus = result.value
                    val emvData = onlineStatus?.onlineResult.orEmpty()
                    this.processor.onOnlineProcessResultReceived(emvData)
                }

            } else if (result is Result.Failure) {
                chargeError(TerminalError.Payment.Request(result.exception), CancelTransactionReason.Internal.Http.GetEMVOnlineStatus)
                Log.e("BasicPaymentManager", "ProvideTerm() Error -> " +
                        "TerminalError.Payment.Request, " +
                        "CancelTransactionReason.Internal.Http.GetEMVOnlineStatus")
            }
        }
    }

    private fun approvePayment() {
        this.processor.onPaymentSuccess()
    }

    private fun finishContactlessTransaction() {
        this.processor.finishContactlessTransaction()
    }

    private fun declinePayment(subStatusDetail: SubStatusDetail?) {
        // Only card payments clear holder and polling data on decline. Points payments keep
        // theirs.
        if (paymentHolder.paymentMethod == PaymentMethod.Card) {
            clearTransactionData()
        }
        paymentHolder.paymentApproved = false
        this.processor.onPaymentFailed(TerminalError.Payment.Declined, subStatusDetail)
    }

    private fun chargeError(error: TerminalError.Payment, reason: CancelTransactionReason) {
        Log.e("BasicPaymentManager", "Charge Error -> $error, Reason -> $reason")
        // The cancel must run before clearTransactionData, because cancelTransaction reads
        // paymentApproved, the ids and mdc from the holder that the reset clears.
        cancelTransaction(reason)
        clearTransactionData()
        this.processor.onPaymentFailed(error)
    }

    private fun cleanupTransaction() {
        // The job receives the internal payment built from the holder at queue time.
        jobQueue.addJobInBackground(CleanupTransactionJob(paymentHolder.internalPayment()))
    }

    private fun isChipInserted() = processor.isChipInserted()

    companion object {
        private const val ONLINE_RSP_APPROVED = "3030"
        private const val AUTH_RSP_CODE = "8A"
        // The fixed value passed to onOnlineProcessResultReceived when online status returns with
        // no chip inserted.
        private const val CARD_RSP_DECLINED = AUTH_RSP_CODE + "02" + "5A33"
    }
}
