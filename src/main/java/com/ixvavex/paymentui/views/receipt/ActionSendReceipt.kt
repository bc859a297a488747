/*
 * Actions the send-receipt screen dispatches: load details from an optional Bundle, validate the
 * email and phone inputs and their active flags, send, and close the activity while reporting
 * whether a receipt went out.
 */
package com.ixvavex.paymentui.views.receipt

import android.app.Activity
import android.os.Bundle
import com.ixvavex.common_ui.arch.ActionState

sealed class ActionSendReceipt: ActionState {
    data class GetDetail(val bundle: Bundle?): ActionSendReceipt()
    data class Validate(val emailActive: Boolean,
                        val email: String?,
                        val phoneActive: Boolean,
                        val phone: String?): ActionSendReceipt()
    data class Send(val email: String?, val phone: String?): ActionSendReceipt()
    data class CloseActivity(val activity: Activity, val receiptSent: Boolean)
        : ActionSendReceipt()
}
