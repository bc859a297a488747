package com.ixvavex.paymentui.views.remotepayment.send

import androidx.lifecycle.LiveData
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import kotlinx.coroutines.CoroutineDispatcher

/**
 * The send step's view model (its actions come with the remote payment job).
 */
class ClipSDKSendRemotePaymentViewModel(uiDispatcher: CoroutineDispatcher) :
    ScopedViewModel<UiSendRemotePayment>(uiDispatcher) {

    override val uiState: LiveData<UiSendRemotePayment>
        get() = mUIState

    override fun dispatch(action: ActionState) = Unit
}
