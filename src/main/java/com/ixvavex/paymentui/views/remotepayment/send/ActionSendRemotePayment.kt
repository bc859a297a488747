package com.ixvavex.paymentui.views.remotepayment.send

import android.app.Activity
import android.content.ClipboardManager
import android.os.Bundle

import com.ixvavex.common_ui.arch.ActionState

sealed class ActionSendRemotePayment : ActionState {

    /**
     * The bundle holds the created remote payment under "clip_payment_object_key", as the create
     * screen hands it on.
     */
    data class GetDetail(val bundle: Bundle?) : ActionSendRemotePayment()

    data class CopyLink(val clipboard: ClipboardManager) : ActionSendRemotePayment()

    object ShareLink : ActionSendRemotePayment()

    /**
     * Closes the screen and hands the created remote payment back to the caller app.
     */
    data class CloseActivity(val activity: Activity) : ActionSendRemotePayment()
}
