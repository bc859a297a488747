/*
 * Drives the signature step of a payment: the screen dispatches ActionSignature values, and this
 * view model answers by passing UISignature states to consume, calling Clip to submit a signature
 * or cancel, or closing or navigating the Activity. Start has to come first, because setData fills
 * the basic-payment flag and the transaction fields that Cancel, the cancel callback and receipt
 * navigation read later. While subscribed to Clip, a PaymentFinished terminal state replaces the
 * stored payment and emits FinishTransactionProcess. The other terminal callbacks are ignored.
 */
package com.ixvavex.paymentui.views.signature

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.navigation.findNavController
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.payments.terminal.TerminalState
import com.ixvavex.payments.terminal.TerminalStateListener
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.failureIntent
import com.ixvavex.paymentui.views.receipt.ReceiptType
import com.ixvavex.terminal.TerminalError
import kotlinx.coroutines.CoroutineDispatcher

internal class ClipSDKSignatureViewModel(uiDispatcher: CoroutineDispatcher) :
    ScopedViewModel<UISignature>(uiDispatcher), TerminalStateListener {

    /**
     * Points transaction read from the start bundle; when set, the screen is enabled for points
     * rather than for an amount.
     */
    private var transaction: Transaction? = null
    /**
     * Set only by Start; when false, Cancel shows no dialog and the Clip.cancel callback emits
     * nothing.
     */
    private var isBasicPayment: Boolean = false
    /**
     * Read from Clip at Start and overwritten when the terminal reports PaymentFinished; it is the
     * payment used for the receipt.
     */
    private var paymentTransaction: PaymentTransaction? = null

    override val uiState: LiveData<UISignature>
        get() = mUIState

    /**
     * terminalState callbacks, and with them FinishTransactionProcess, arrive only between this
     * call and unsubscribeFromTerminal.
     */
    fun subscribeToTerminal() {
        Clip.subscribeToTerminal(this)
    }

    fun unsubscribeFromTerminal() {
        Clip.unsubscribeFromTerminal(this)
    }

    /**
     * SignatureCleared produces the same state as UpdateSignature(false, false): no stroke and an
     * invalid signature.
     */
    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionSignature.Start -> setData(action.bundle)
            is ActionSignature.SignatureCleared -> consume(
                UISignature.UpdateSignature(
                    false,
                    false
                )
            )
            is ActionSignature.SignaturePresent -> consume(
                UISignature.UpdateSignature(
                    action.strokePresent,
                    action.isSignatureValid
                )
            )
            is ActionSignature.Cancel -> if (isBasicPayment) {
                // A Cancel for a non-basic payment is dropped silently.
                consume(UISignature.ShowCancellationConfirmationDialog)
            }
            is ActionSignature.ContinueCancel -> cancelTransaction()
            is ActionSignature.CloseActivitySuccessCancellation -> closeActivityFailed(
                action.activity,
                StatusCode.Payment.APPROVED_PAYMENT_CANCELED
            )
            is ActionSignature.CloseActivityFailedCancellation -> closeActivityFailed(
                action.activity,
                StatusCode.Payment.APPROVED_PAYMENT_NOT_CANCELED
            )
            is ActionSignature.ProvideSignature -> Clip.provideSignature(
                Signature.SVG(
                    action.signature
                )
            )
            is ActionSignature.FinishTransactionProcess ->
                showSendReceiptScreen(action.activity, paymentTransaction, isBasicPayment)
        }
    }

    override fun terminalPaymentUpdated(payment: PaymentTransaction) {
        // Do nothing
    }

    override fun terminalError(error: TerminalError, subStatusMessage: SubStatus.SubStatusDetail?) {
        // Do nothing
    }

    override fun terminalTipUpdated(tip: Tip) {
        // Do nothing
    }

    override fun terminalState(state: TerminalState) {
        when (state) {
            is TerminalState.PaymentFinished -> {
                // Stored before emitting, so a later FinishTransactionProcess action navigates
                // with this finished payment instead of the one read at Start.
                paymentTransaction = state.payment
                consume(
                    UISignature.FinishTransactionProcess(
                        state.payment
                    )
                )
            }
            else -> {}
        }
    }

    private fun setData(args: Bundle?) {
        // Read even when args is null, but then no enable state is emitted.
        paymentTransaction = Clip.currentTransaction()
        args?.let {
            // A missing key gives false here and null below, so a bundle without the points
            // transaction falls back to the amount flow.
            isBasicPayment = it.getBoolean("clip_is_basic_payment")
            transaction = it.getParcelable("clip_transaction_key")
            transaction?.let { points ->
                consume(UISignature.EnableSignatureForPoints(points))
            } ?: run {
                // If Clip has no current transaction either, the screen gets no enable state.
                paymentTransaction?.let { payment ->
                    consume(UISignature.EnableSignatureForAmount(payment))
                }
            }
        }
    }

    private fun cancelTransaction() {
        // Cancelling is emitted for every payment type; a result state follows only for basic
        // payments.
        consume(UISignature.Cancelling)
        Clip.cancel { success ->
            if (isBasicPayment) {
                if (success) {
                    consume(UISignature.FinishCancellationProcess)
                } else {
                    consume(UISignature.ShowErrorCancellationDialog)
                }
            }
        }
    }

    private fun closeActivityFailed(activity: Activity, statusCode: StatusCode.ClipError) {
        // The result code is always RESULT_OK; the outcome travels only as the status code inside
        // the failure intent.
        activity.setResult(Activity.RESULT_OK, StatusCode.failureIntent(statusCode))
        activity.finish()
    }

    private fun showSendReceiptScreen(
        activity: Activity,
        payment: PaymentTransaction?,
        isBasicPayment: Boolean
    ) {
        // Without a payment or a paymentId, nothing happens and the screen stays where it is.
        payment?.let {
            it.paymentId?.let { paymentId ->
                val bundle = Bundle()
                bundle.putSerializable(
                    "clip_receipt_type_key",
                    ReceiptType.Send(
                        paymentId,
                        it.totalAmount,
                        it.receiptId,
                        isBasicPayment
                    )
                )
                activity.findNavController(R.id.fragment).navigate(
                    R.id.action_signatureFragment_to_sendReceiptFragment,
                    bundle
                )
            }
        }
    }
}
