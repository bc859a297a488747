/*
 * Holds an immutable snapshot of payment, transaction, terminal and error data. As a data class, a
 * changed state is built with copy(), and equality compares every field.
 */
package com.ixvavex.paymentui.transactor

import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.terminal.TerminalError

internal data class AmountDueState(
    val initialPayment: Payment,
    val paymentTransaction: PaymentTransaction?,
    val transaction: Transaction?,
    val terminalState: TerminalState,
    val isReaderConnected: Boolean = false,
    val paymentMethod: PaymentMethod,
    val previousPaymentMethod: PaymentMethod,
    val error: TerminalError?,
    val subStatusDetail: SubStatus.SubStatusDetail?,
    val pinWasBypassed: Boolean = false,
    val stopAnimation: Boolean = false,
)
