/*
 * Declares the operations a transaction driver exposes. These are the read-only current and
 * previous payment method and last terminal state, plus commands to start, change, cancel and
 * retry a payment, select an application index, supply an installment, and two listener lifecycle
 * callbacks.
 */
package com.ixvavex.paymentui.transactor

import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.paymentui.models.ClipPayment

interface TransactionImpl {

    val paymentMethod: PaymentMethod

    val previousPaymentMethod: PaymentMethod
    val lastTerminalStatus: TerminalState


    fun startPayment(payment: ClipPayment, location: Location)

    /**
     * Takes the same inputs as startPayment, with an added Tip as the first argument.
     */
    fun startPaymentWithTips(tips: Tip, payment: ClipPayment, location: Location)

    fun changePaymentMethod(paymentMethod: PaymentMethod)

    fun cancelTransaction()

    fun onAppIndexSelected(selectedIndex: Int)

    fun onDetachTransactionListener()

    fun onStartTransactionListener()

    fun provideInstallment(installment: Installment)
    fun tryAgain()
}
