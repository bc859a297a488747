/*
 * Coordinates one card payment between a card reader (readerManager) and a replaceable
 * PaymentManager, relaying reader and payment events to an attached Transactable. The constructor
 * hands itself to the reader manager, and setPayment later installs the manager that charges,
 * cancels and holds card, PIN and EMV data. Reader callbacks such as onCardReceived,
 * onCardRequiresPin or the EMV result methods write into that manager or forward to the
 * Transactable, while start and cancel calls go back to the reader. attachTransactable must run
 * before any callback that uses transactable, and setPayment before the charge and installment
 * calls so they reach the intended manager.
 */
package com.ixvavex.payments.processor

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import androidx.lifecycle.LiveData

import com.ixvavex.common.extensions.bigDecimal
import com.ixvavex.network.ClipServer
import com.ixvavex.network.extensions.enqueue
import com.ixvavex.payments.models.CancelType
import com.ixvavex.payments.models.CardBin
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.RestrictionType
import com.ixvavex.payments.models.TerminalConsumerDetails
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.PaymentType
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.payments.models.payment.internal.cards.EMVCard
import com.ixvavex.payments.models.payment.internal.cards.KeyedCard
import com.ixvavex.payments.models.payment.internal.cards.NFCEmvCard
import com.ixvavex.payments.models.payment.internal.cards.NFCSwipeCard
import com.ixvavex.payments.models.payment.internal.cards.SwipeCard
import com.ixvavex.payments.payment.BasicPaymentManager
import com.ixvavex.payments.payment.PaymentManager
import com.ixvavex.payments.payment.PaymentManagerFactory
import com.ixvavex.payments.payment.isBasicManager
import com.ixvavex.payments.payment.PaymentProcessor
import com.ixvavex.payments.payment.Transactable
import com.ixvavex.payments.services.ClientInfoBuilder
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.services.responses.InstallmentTermsResponse
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.terminal.CancelTransactionReason
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.PinPadListener
import com.ixvavex.terminal.reader.ReaderConnectionState
import com.ixvavex.terminal.reader.ReaderManager

import java.math.BigDecimal

/**
 * This class use the PaymentReaderProcessor and PaymentProcessor for process the payment
 */
class Processor<T : ConnectionState> internal constructor(
    val context: Context,
    private val readerManager: ReaderManager<T>,
    private val consumerDetails: TerminalConsumerDetails,
    private val clientInfoBuilder: ClientInfoBuilder,
    private val server: ClipServer<PaymentService>,
    private val limits: DeviceLimits? = null
) : Processable<T>, PaymentReaderProcessor, PaymentProcessor {

    /**
     * Card BIN filter used by checkCardRestrictions; while the list is empty every card is
     * accepted whatever restrictionType holds.
     */
    private var restrictionList: List<CardBin> = listOf()
    /**
     * Stays null until setCardBinRestriction runs; with a non-empty list and a null type, no
     * branch in checkCardRestrictions matches and no callback is made.
     */
    private var restrictionType: RestrictionType? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this connect call
     * happens before paymentManager below is assigned.
     */
    init {
        readerManager.connect(context, this, limits)
    }

    /**
     * Starts as a Basic manager bound to this processor and is swapped for the manager passed to
     * setPayment.
     */
    private var paymentManager: PaymentManager = PaymentManagerFactory.getPaymentManager(PaymentType.Basic, this)
    /**
     * lateinit, so any callback that reaches transactable before attachTransactable throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var transactable: Transactable

    override val readerConnectionState: LiveData<ReaderConnectionState<T>> get() {
        return readerManager.readerConnectionState
    }

    /**
     * Application id captured in onCardReceived and exposed through AID; it keeps the last card's
     * value until another card arrives.
     */
    private var aid: String? = null

    override fun isChipInserted() = readerManager.isChipInserted

    override fun attachTransactable(transactable: Transactable) {
        this.transactable = transactable
    }

    override fun setCardBinRestriction(restrictionType: RestrictionType, restrictionList: List<CardBin>) {
        this.restrictionType = restrictionType
        this.restrictionList = restrictionList
    }

    override fun getHardWareCapabilities() = readerManager.hardware?.capabilities

    override fun startPayment() {
        paymentManager.startPayment(readerManager.hardware?.capabilities)
    }

    /**
     * For BEFORE_APPROVAL and DURING_APPROVAL, done(true) is reported at once without waiting for
     * a result, while AFTER_APPROVAL leaves reporting to the manager. In all three cases the
     * reader transaction is cancelled afterwards.
     */
    override fun cancelPayment(
        cancelType: CancelType,
        cancelReason: CancelTransactionReason,
        done: (success: Boolean) -> Unit
    ) {
        when (cancelType) {
            CancelType.BEFORE_APPROVAL -> {
                done(true)
            }
            CancelType.DURING_APPROVAL -> {
                paymentManager.cancelTransaction(cancelReason)
                done(true)
            }
            CancelType.AFTER_APPROVAL -> {
                paymentManager.cancelApprovedTransaction(done)
            }
        }
        readerManager.cancelTransaction()
    }

    /**
     * Clears the server-side tracking id first, then the manager's transaction data.
     */
    override fun clearPayment() {
        //Limpia el tracking id en el server
        server.api.clearTrackingId()

        paymentManager.clearTransactionData()
    }

    override fun startWaitingForCard() {
        readerManager.startWaitingForCard()
    }

    override fun stopWaitingForCard() {
        readerManager.stopWaitingForCard()
    }

    /**
     * A null BIN skips filtering and accepts the card. Matching is by substring: a CardBin value
     * "411111" matches BIN "4111", since the value contains it. DENIED rejects matches and accepts
     * the rest, and ALLOWED does the opposite.
     */
    override fun checkCardRestrictions(binNumber: String?) {
        binNumber?.let {
            if (restrictionList.isEmpty()) {
                transactable.onCheckedCardAccepted()
            } else {
                val containsCardBNIN = restrictionList.any {
                    it.value.contains(binNumber)
                }

                when {
                    containsCardBNIN && restrictionType == RestrictionType.DENIED -> {
                        transactable.onCardError(TerminalError.Card.CardNotAccepted)
                    }
                    containsCardBNIN && restrictionType == RestrictionType.ALLOWED -> {
                        transactable.onCheckedCardAccepted()
                    }
                    !containsCardBNIN && restrictionType == RestrictionType.DENIED -> {
                        transactable.onCheckedCardAccepted()
                    }
                    !containsCardBNIN && restrictionType == RestrictionType.ALLOWED -> {
                        transactable.onCardError(TerminalError.Card.CardNotAccepted)
                    }
                }
            }
        } ?: run {
            transactable.onCheckedCardAccepted()
        }
    }

    /**
     * client is rebuilt on every access, so the limit check uses the current hardware and consumer
     * details.
     */
    override fun checkLimit() {
        paymentManager.checkLimit(client)
    }

    override fun setPayment(
        payment: Payment,
        paymentManager: PaymentManager,
        location: Location,
    ): Boolean {
        // The manager is replaced and the tracking id reset before the amount check, so a rejected
        // payment still leaves the new manager installed.
        this.paymentManager = paymentManager
        server.api.resetTrackingId()

        // BigDecimal comparison uses compareTo, so 0.00 counts as zero here and negative amounts
        // also fail; the payment is then never passed to the manager or connected.
        if (payment.amount <= BigDecimal.ZERO) {
            transactable.onPaymentFailed(TerminalError.Payment.ZeroAmount)
            return false
        }

        paymentManager.setPayment(payment, location)

        // Only Basic payments carry a tip to apply; other payment kinds skip this step.
        when (payment) {
            is Payment.Basic -> {
                payment.tip?.let {
                    paymentManager.setTip(it)
                }
            }
        }

        // Connecting comes last, after payment and tip are set on the manager.
        paymentManager.connect(this)

        return true
    }

    override fun setCard(card: KeyedCard) {
        paymentManager.card = card
    }

    override fun setCVV(cvv: CVV) {
        paymentManager.setCvv(cvv)
    }

    override fun setInstallment(installment: Installment) {
        paymentManager.setInstallment(installment)
    }

    override fun setTip(tip: Tip) {
        paymentManager.setTip(tip)
    }

    override fun setPaymentMethod(method: PaymentMethod) {
        paymentManager.paymentMethod = method
    }

    override fun selectCardApplicationIndex(index: Int) {
        readerManager.selectCardApplicationIndex(index)
    }

    override fun uploadSignature(paymentId: String, signature: Signature) {
        paymentManager.uploadSignature(paymentId, signature)
    }

    /**
     * Notifies the server only for a basic manager that already has a paymentId; inside run, this
     * is that id, and the enqueued call's callback does nothing.
     */
    override fun signatureReached() {
        if (paymentManager.isBasicManager()) {
            paymentManager.paymentId?.run {
                // The result of this notification is ignored
                server.endpoint.signatureReached(this)
                    .enqueue { }
            }
        }
    }

    override val isBasicPayment get() = paymentManager is BasicPaymentManager

    override val deviceLimits get() = limits

    /**
     * When the manager has no external payment, a placeholder with zero amounts and a zero
     * location is built on each access.
     */
    override val payment get() = paymentManager.externalPayment ?: PaymentTransaction(
        0.0.bigDecimal,
        0.0.bigDecimal,
        0.0.bigDecimal,
        Location(0.0, 0.0),
        null,
        null,
        1,
        null,
        null,
        null,
        null,
        null,
        PaymentMethod.Card,
        null,
        false
    )

    /**
     * Not cached: each read calls buildClient again with the current reader hardware.
     */
    override val client get() =
        clientInfoBuilder.buildClient(context, consumerDetails, readerManager.hardware)

    /**
     * Decided only by whether the stored card is an EMVCard instance.
     */
    override val isEmvTransaction get() = paymentManager.card is EMVCard

    override fun resetSentFullEmvResult() {
        paymentManager.resetSentFullEmvResult()
    }

    override fun chargePayment() {
        paymentManager.chargePayment()
    }

    /**
     * The card is stored on the manager before the type check, so an unsupported card type still
     * stays assigned. Only the four listed reader card types go on to the BIN check through
     * onCardReceived; any other Card subtype ends as InfoError.
     */
    override fun onCardReceived(card: Card, aid: String?, binNumber: String?) {
        paymentManager.card = card
        this.aid = aid
        when (card) {
            is EMVCard, is SwipeCard, is NFCEmvCard, is NFCSwipeCard -> {
                transactable.onCardReceived(binNumber)
            }
            else -> {
                transactable.onTransactionError(TerminalError.Transaction.InfoError)
                Log.e("Processor", "OnCardReceived -> TerminalError.Transaction.InfoError")
            }
        }
    }

    override fun onCompleteCtlsRead() {
        transactable.onFinishCtlsRead()
    }

    override val AID get() = aid

    /**
     * Only an emv payment info is upgraded to emvPin and marked as requiring a PIN; other values
     * stay as they are. The PIN pad listener is forwarded in every case.
     */
    override fun onCardRequiresPin(pinPadListener: PinPadListener?) {
        if (paymentManager.paymentInfo == PaymentInfo.emv) {
            paymentManager.paymentInfo = PaymentInfo.emvPin
            paymentManager.requiresPin = true
        }
        transactable.waitingForPin(pinPadListener)
    }

    override fun onApplicationsRequested(applications: List<String>) {
        transactable.onApplicationsRequest(applications)
    }

    override fun onApplicationSelected() {
        transactable.onApplicationSelected()
    }

    /**
     * Overwrites whatever payment info was set before, including an emvPin set by
     * onCardRequiresPin.
     */
    override fun onPaymentInfoReceived(paymentInfo: PaymentInfo) {
        paymentManager.paymentInfo = paymentInfo
    }

    override fun onEmvFullResultReceived(result: String) {
        paymentManager.postFullEmvResult(result)
    }

    override fun onEmvAbbreviatedResultReceived(result: String) {
        paymentManager.postAbbrEmvResult(result)
    }

    override fun onEmvInitiated() {
        transactable.onEmvInitiated()
    }

    override fun onNfcInitiated() {
        transactable.onNfcInitiated()
    }

    override fun onContactlessLimitReached() {
        transactable.onLimitCheckFailed(TerminalError.LimitCheck.Contactless)
    }

    override fun onSecondTapRequired(secondTapNeeded: Boolean) {
        transactable.onSecondTapRequired(secondTapNeeded)
    }

    override fun onRequestAnotherInterface() {
        transactable.onRequestAnotherInterface()
    }

    override fun onInsertCardRequired() {
        transactable.onInsertCardRequired()
    }

    override fun onTransactionError(error: TerminalError.Transaction) {
        transactable.onTransactionError(error)
    }

    override fun onCardError(error: TerminalError.Card) {
        transactable.onCardError(error)
    }

    override fun onReaderError(error: TerminalError.Reader) {
        transactable.onReaderError(error)
    }

    /**
     * The eligibility check runs only for a basic manager; with any other manager this call does
     * nothing.
     */
    override fun startTransactionFlow() {
        if (paymentManager.isBasicManager()) {
            transactable.checkEligibility()
        }
    }

    /**
     * Reads the manager's total, so it reflects tips and installments already applied to that
     * manager.
     */
    override val paymentAmount get() = paymentManager.total

    override fun doesCardRequiresPin() = paymentManager.requiresPin

    override fun panFromTlv(tlv: String) = readerManager.panFromTlv(tlv)

    override fun onContactlessPaymentSuccess() {
        transactable.onPaymentSuccess()
    }

    override fun onLimitCheckSuccess() {
        transactable.onLimitCheckSuccess()
    }

    override fun onTransactionIdGenerationFailed(error: TerminalError.TransactionIdGeneration) {
        transactable.onTransactionIdGenerationFailed(error)
    }

    override fun onLimitCheckFailed(error: TerminalError.LimitCheck) {
        transactable.onLimitCheckFailed(error)
    }

    override fun onPollingPayment() {
        transactable.onPollingPayment()
    }

    override fun onRetrievingFullEmv() {
        transactable.onRetrievingFullEmv()
    }

    override fun onPaymentSuccess() {
        transactable.onPaymentSuccess()
    }

    override fun finishContactlessTransaction() {
        readerManager.finishContactlessTransaction()
    }

    /**
     * The reader transaction is cancelled before the failure and its optional sub-status reach the
     * Transactable.
     */
    override fun onPaymentFailed(error: TerminalError.Payment, subStatusMessage: SubStatus.SubStatusDetail?) {
        readerManager.cancelTransaction()
        transactable.onPaymentFailed(error, subStatusMessage)
    }

    /**
     * Passes the server's online authorization result back to the reader to finish the EMV
     * exchange.
     */
    override fun onOnlineProcessResultReceived(result: String) {
        readerManager.processOnlineResult(result)
    }

    override fun startEmvTransaction() {
        readerManager.startEmvTransaction()
    }

    override fun startNfcTransaction() {
        readerManager.startNfcTransaction()
    }

    override fun onInitializedError(error: TerminalError.InitializedError) {
        transactable.onInitializedError(error)
    }

    override fun provideTerm(installment: Installment) {
        paymentManager.provideTerm(installment)
    }

    /**
     * Missing terms are replaced by an empty array, so the Transactable always receives a non-null
     * list.
     */
    override fun onGetInstallments(installmentsResponse: InstallmentTermsResponse) {
        transactable.onEligibilityConfirmed(installmentsResponse.terms ?: arrayOf())
    }

    /**
     * Returns false when there is no active network.
     */
    override fun isNetworkConnected(): Boolean {
        return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected
            ?: false
    }

    override fun onAttemptReconnection() {
        transactable.onAttemptReconnection()
    }
}
