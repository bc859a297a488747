package com.ixvavex.paymentui.views.remotepayment.send

import android.app.Activity
import android.content.ClipData
import android.os.Bundle

import androidx.lifecycle.LiveData

import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse
import com.ixvavex.paymentui.extensions.successfulRemotePayment

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Shows the remote payment just created, copies or shares its payment link, and returns it to the
 * caller app when the screen closes.
 */
class ClipSDKSendRemotePaymentViewModel(uiDispatcher: CoroutineDispatcher) :
    ScopedViewModel<UiSendRemotePayment>(uiDispatcher) {

    private var remotePayment: RemotePaymentInfoResponse? = null

    override val uiState: LiveData<UiSendRemotePayment>
        get() = mUIState

    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionSendRemotePayment.GetDetail -> showDetail(action.bundle)
            is ActionSendRemotePayment.CopyLink -> remotePayment?.link?.let {
                action.clipboard.setPrimaryClip(ClipData.newPlainText(remotePayment?.requestCode, it))
                consume(UiSendRemotePayment.PaymentLinkCopied)
            }
            ActionSendRemotePayment.ShareLink -> consume(UiSendRemotePayment.PaymentLinkStartShare(remotePayment))
            is ActionSendRemotePayment.CloseActivity -> closeActivity(action.activity)
        }
    }

    private fun showDetail(bundle: Bundle?) {
        remotePayment = bundle?.getParcelable("clip_payment_object_key")
        consume(UiSendRemotePayment.ShowRemotePaymentDetail(remotePayment))
    }

    /**
     * The remote payment is created by now, so the screen always closes with a successful result.
     */
    private fun closeActivity(activity: Activity) {
        activity.setResult(Activity.RESULT_OK, StatusCode.successfulRemotePayment(remotePayment))
        activity.finish()
    }
}
