/*
 * Defines the closed set of actions for a payment-process screen. They run from reading an amount
 * out of a Bundle, through permissions and reader scanning, to choosing the method, tip,
 * application and installments, and finally to cancelling or retrying. Because the class is sealed
 * and implements ActionState, a handler can match every subtype exhaustively. Data classes carry
 * each action's inputs, and objects mark actions that need none.
 */
package com.ixvavex.paymentui.views.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.Tip

sealed class ActionPaymentProcess : ActionState {
    data class GetAmount(val bundle: Bundle?) : ActionPaymentProcess()
    data class Start(val lifecycleOwner: LifecycleOwner) : ActionPaymentProcess()
    object ActiveSessionValidations : ActionPaymentProcess()
    /**
     * Mirrors the arguments of an activity-result callback, and data may be null, so any handler
     * must cope with no returned Intent.
     */
    data class ValidateRequestSessionIntent(
        val activity: Activity,
        val requestCode: Int,
        val resultCode: Int,
        val data: Intent?
    ) : ActionPaymentProcess()

    data class ValidateUsePermissions(val activity: Activity) : ActionPaymentProcess()
    object ScanReaders : ActionPaymentProcess()
    data class CloseActivityWithError(val activity: Activity) : ActionPaymentProcess()
    data class RequestPermissions(val fragment: Fragment) : ActionPaymentProcess()
    /**
     * grantResults is a List rather than an IntArray, so data-class equality compares the results
     * by contents instead of by array reference.
     */
    data class HandleOnPermissionResult(val requestCode: Int, val grantResults: List<Int>) :
        ActionPaymentProcess()
    data class Destroy(val lifecycleOwner: LifecycleOwner) : ActionPaymentProcess()
    data class ChangePaymentMethod(val newPaymentMethod: PaymentMethod) : ActionPaymentProcess()
    object StartPayment : ActionPaymentProcess()
    data class TipsSelected(val tips: Tip) : ActionPaymentProcess()
    data class ApplicationSelected(val index: Int) : ActionPaymentProcess()
    data class InstallmentsSelected(val installment: Installment) : ActionPaymentProcess()
    object CancelTransaction : ActionPaymentProcess()
    object ClearDialogs : ActionPaymentProcess()
    object TryAgain : ActionPaymentProcess()
}
