/*
 * Defines the closed set of ActionState actions for a signature screen; because the class is
 * sealed, a when over ActionSignature can be exhaustive without an else branch.
 */
package com.ixvavex.paymentui.views.signature

import android.app.Activity
import android.os.Bundle
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.payments.models.payment.external.PaymentTransaction

sealed class ActionSignature : ActionState {
    data class Start(val bundle: Bundle?) : ActionSignature()
    object SignatureCleared : ActionSignature()
    /**
     * Stroke presence and validity are separate flags, so a stroke can exist while the signature
     * is still invalid.
     */
    data class SignaturePresent(
        val strokePresent: Boolean,
        val isSignatureValid: Boolean
    ) : ActionSignature()

    object Cancel : ActionSignature()
    object ContinueCancel : ActionSignature()
    /**
     * Success and failed cancellation are separate types, each carrying the Activity to close.
     */
    data class CloseActivitySuccessCancellation(val activity: Activity) : ActionSignature()
    data class CloseActivityFailedCancellation(val activity: Activity) : ActionSignature()
    data class ProvideSignature(val signature: String) : ActionSignature()
    data class FinishTransactionProcess(
        val activity: Activity,
        val paymentTransaction: PaymentTransaction
    ) : ActionSignature()
}
