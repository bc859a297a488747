/*
 * Combines the listener interfaces that a payment flow reports to with its own callbacks for PIN
 * entry, eligibility checking, confirmation with installments, and transaction errors.
 */
package com.ixvavex.payments.payment

import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.reader.PinPadListener

interface Transactable :
    LimitCheckUpdatable,
    PaymentProcessUpdatable,
    LocationUpdatable,
    CardProcessable,
    TransactionIdGenerationUpdatable,
    InitializationManagerUpdatable {

    fun waitingForPin(pinPadListener: PinPadListener? = null)

    fun checkEligibility()

    fun onEligibilityConfirmed(installments: Array<Installment>)

    fun onTransactionError(error: TerminalError.Transaction)
}
