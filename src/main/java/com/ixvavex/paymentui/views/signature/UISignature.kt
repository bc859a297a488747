/*
 * Lists the states the signature screen can show: enabling the signature for points or for an
 * amount, stroke and validity updates, the steps of cancellation, and the finished payment handed
 * over for the receipt.
 */
package com.ixvavex.paymentui.views.signature

import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.PaymentTransaction

internal sealed class UISignature : UiState {

    data class EnableSignatureForPoints(val transaction: Transaction) : UISignature()
    data class EnableSignatureForAmount(val paymentTransaction: PaymentTransaction) : UISignature()
    /**
     * Both flags come from the signature pad; a cleared pad sends false for both.
     */
    data class UpdateSignature(
        val isStrokePresent: Boolean,
        val isSignatureValid: Boolean
    ) : UISignature()

    object ShowCancellationConfirmationDialog : UISignature()
    object Cancelling : UISignature()
    object ShowErrorCancellationDialog : UISignature()
    object FinishCancellationProcess : UISignature()
    data class FinishTransactionProcess(val paymentTransaction: PaymentTransaction) : UISignature()
}
