/*
 * Lists the actions the create-remote-payment screen can dispatch: closing, validating an amount
 * bundle, creating the payment, checking the active session, and validating a returned session
 * request, which carries the raw onActivityResult arguments.
 */
package com.ixvavex.paymentui.views.remotepayment.create

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.ixvavex.common_ui.arch.ActionState

sealed class ActionCreateRemotePayment: ActionState {

    data class CloseActivity(val activity: Activity): ActionCreateRemotePayment()

    data class ValidateAmount(val bundle: Bundle?): ActionCreateRemotePayment()

    object CreateRemotePayment : ActionCreateRemotePayment()

    object ActiveSessionValidations: ActionCreateRemotePayment()

    data class ValidateRequestSessionIntent(val activity: Activity, val requestCode: Int, val resultCode: Int, val data: Intent?): ActionCreateRemotePayment()

}
