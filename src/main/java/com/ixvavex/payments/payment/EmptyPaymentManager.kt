/*
 * Implements PaymentManager without any payment behaviour. Every setter, and every method other
 * than resetSentFullEmvResult, ignores its arguments and reports
 * InitializedError.FailedToInitialize to the Processable given at construction. The four var
 * getters return fixed values and report nothing. Reading paymentId, externalPayment or total
 * reports the error and then returns null or zero. PaymentManagerFactory returns this class for
 * PaymentType.Empty, so a caller running the usual payment flow gets one error callback per step
 * instead of a transaction.
 */
package com.ixvavex.payments.payment

import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.payments.processor.Processable
import com.ixvavex.payments.services.requests.Client
import com.ixvavex.terminal.CancelTransactionReason
import com.ixvavex.terminal.TerminalError.InitializedError
import com.ixvavex.terminal.models.HardwareCapabilities
import com.ixvavex.terminal.reader.ConnectionState
import java.math.BigDecimal

/**
 * The class holds no state beyond processor; T is bound to ConnectionState only to match the
 * Processable it wraps.
 */
class EmptyPaymentManager<T>(val processor: Processable<T>)
    : PaymentManager where T : ConnectionState {
    /**
     * A read always gives Card. An assignment is discarded and only triggers the error callback,
     * so a later read still returns Card.
     */
    override var paymentMethod: PaymentMethod
        get() = PaymentMethod.Card
        set(value) {
            processor.onInitializedError(InitializedError.FailedToInitialize)
        }

    override var paymentInfo: PaymentInfo
        get() = PaymentInfo.emv
        set(value) {
            processor.onInitializedError(InitializedError.FailedToInitialize)
        }

    override var card: Card?
        get() = null
        set(value) {
            processor.onInitializedError(InitializedError.FailedToInitialize)
        }

    override var requiresPin: Boolean
        get() = false
        set(value) {
            processor.onInitializedError(InitializedError.FailedToInitialize)
        }

    override fun connect(processor: PaymentProcessor) {
        // The explicit this is needed because the parameter is also named processor. The error
        // goes to the constructor's Processable, and the PaymentProcessor argument is neither
        // stored nor called.
        this.processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun checkLimit(client: Client) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun setPayment(payment: Payment, location: Location) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun setCvv(cvv: CVV) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun setInstallment(installment: Installment) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun setTip(tip: Tip) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    /**
     * This getter has a side effect: each read reports the error again before returning null.
     */
    override val paymentId: String?
        get() {processor.onInitializedError(InitializedError.FailedToInitialize)
            return null
        }

    override val externalPayment: PaymentTransaction?
        get() {processor.onInitializedError(InitializedError.FailedToInitialize)
            return null
        }

    override val total: BigDecimal
        get() {
            processor.onInitializedError(InitializedError.FailedToInitialize)
            // Built from the string "0", the zero has scale 0, so it is equal to BigDecimal.ZERO
            // under equals as well as compareTo.
            return BigDecimal("0")
        }

    override fun startPayment(capabilities: HardwareCapabilities?) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun chargePayment() {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun postFullEmvResult(tlv: String) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun uploadSignature(paymentId: String, signature: Signature) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun postAbbrEmvResult(result: String) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    /**
     * This is the only operation that forwards to the processor and reports no error, so the reset
     * still reaches the processor when no working manager is in use.
     */
    override fun resetSentFullEmvResult() {
        processor.resetSentFullEmvResult()
    }

    override fun cancelTransaction(reason: CancelTransactionReason) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun cancelApprovedTransaction(done: (Boolean) -> Unit) {
        // The done callback is not invoked here; the caller hears only through the error callback.
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun clearTransactionData() {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun provideTerm(installment: Installment) {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }

    override fun checkDeclineReason() {
        processor.onInitializedError(InitializedError.FailedToInitialize)
    }
}
