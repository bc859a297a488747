/*
 * Defines a closed set of action values, each either a singleton object with no data or a class
 * holding one payload such as a payment transaction, terminal state, card, tip, index or error.
 * Because the class is sealed, a Kotlin when over these actions can be checked for exhaustiveness,
 * so adding a variant flags every such when that lacks a branch for it.
 */
package com.ixvavex.paymentui.transactor

import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.cards.KeyedCard
import com.ixvavex.payments.models.transaction.ClipTransaction
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.terminal.TerminalError

import java.math.BigDecimal

internal sealed class AmountDueAction {

    class UpdatePayment(val paymentTransaction: PaymentTransaction) : AmountDueAction()

    class UpdateTerminalState(val terminalState: TerminalState) : AmountDueAction()

    object ReaderConnected : AmountDueAction()

    object ReaderDisconnected : AmountDueAction()

    class SetKeyedCard(val card: KeyedCard) : AmountDueAction()

    class SetSwipeCVV(val cvv: CVV) : AmountDueAction()

    class SetTip(val tip: Tip) : AmountDueAction()

    class SetInstallment(val installment: Installment) : AmountDueAction()

    class SetPaymentMethod(val method: PaymentMethod) : AmountDueAction()

    /**
     * The transaction is nullable, so any handler of this action must accept a null value.
     */
    class SetTransaction(val transaction: ClipTransaction?) : AmountDueAction()

    class SelectCardApplicationIndex(val index: Int) : AmountDueAction()

    class GetTransactionDetail(val receiptId: String) : AmountDueAction()

    object GetSignature : AmountDueAction()

    /**
     * Error and ErrorWithBack carry the same two fields, so only the variant type tells them
     * apart; the sub-status detail may be null in both.
     */
    class Error(val error: TerminalError, val subStatusDetail: SubStatus.SubStatusDetail?) :
        AmountDueAction()

    class ErrorWithBack(val error: TerminalError, val subStatusDetail: SubStatus.SubStatusDetail?) :
        AmountDueAction()

    object ClearError : AmountDueAction()

    object CancelTransaction : AmountDueAction()

    object CancelTransactionSuccessful : AmountDueAction()

    object DoneWithTransaction : AmountDueAction()

    object TryAgain : AmountDueAction()

    /**
     * The total is a BigDecimal, so the amount keeps its exact decimal scale.
     */
    class PaymentFinished(val totalAmount: BigDecimal) : AmountDueAction()

    object StopAnimation : AmountDueAction()
}
