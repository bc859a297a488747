/*
 * Contract for the object that runs one card payment: it holds the PaymentTransaction, client and
 * reader connection state, takes card, method, installment, tip and CVV input through setters, and
 * starts, charges, cancels or clears the payment. The connection-state type is generic, so each
 * kind of reader supplies its own ConnectionState.
 */
package com.ixvavex.payments.processor

import androidx.lifecycle.LiveData
import com.ixvavex.payments.models.CancelType
import com.ixvavex.payments.models.CardBin
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.RestrictionType
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.cards.KeyedCard
import com.ixvavex.payments.payment.PaymentManager
import com.ixvavex.payments.payment.Transactable
import com.ixvavex.payments.services.requests.Client
import com.ixvavex.terminal.CancelTransactionReason
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.ReaderConnectionState

interface Processable<T : ConnectionState> {

    fun attachTransactable(transactable: Transactable)
    fun startWaitingForCard()
    fun stopWaitingForCard()
    fun signatureReached()

    /**
     * Exposed as LiveData so observers see connection changes, typed with the same T the
     * implementation is declared with.
     */
    val readerConnectionState: LiveData<ReaderConnectionState<T>>
    val payment: PaymentTransaction
    val client: Client
    val AID: String?
    val deviceLimits: DeviceLimits?

    val isEmvTransaction: Boolean
    val isBasicPayment: Boolean

    fun resetSentFullEmvResult()

    fun onCompleteCtlsRead()
    fun onInitializedError(error: TerminalError.InitializedError)
    fun selectCardApplicationIndex(index: Int)
    fun startEmvTransaction()
    fun startPayment()

    fun setCard(card: KeyedCard)
    fun setPaymentMethod(method: PaymentMethod)
    fun setInstallment(installment: Installment)
    fun provideTerm(installment: Installment)
    fun uploadSignature(paymentId: String, signature: Signature)

    /**
     * The outcome arrives through done rather than as a return value, so callers must continue
     * inside that callback.
     */
    fun cancelPayment(cancelType: CancelType, cancelReason: CancelTransactionReason, done: (Boolean) -> Unit)
    fun checkLimit()
    fun clearPayment()
    fun startNfcTransaction()

    fun setCVV(cvv: CVV)
    fun setCardBinRestriction(restrictionType: RestrictionType, restrictionList: List<CardBin>)
    fun setTip(tip: Tip)
    fun doesCardRequiresPin(): Boolean
    /**
     * binNumber is nullable, so implementations must handle a missing BIN.
     */
    fun checkCardRestrictions(binNumber: String?)
    /**
     * Takes the PaymentManager and Location along with the payment and returns a Boolean that the
     * caller should check.
     */
    fun setPayment(payment: Payment, paymentManager: PaymentManager, location: Location): Boolean
    fun chargePayment()
}
