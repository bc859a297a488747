/*
 * Sealed UiState variants for sending a remote payment, so a when over them can be exhaustive.
 */
package com.ixvavex.paymentui.views.remotepayment.send

import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse

sealed class UiSendRemotePayment : UiState {

    data class ShowRemotePaymentDetail(
        val remotePaymentInfoResponse: RemotePaymentInfoResponse?
    ) : UiSendRemotePayment()

    /**
     * Carries no data, so one shared object instance serves every emission of this state.
     */
    object PaymentLinkCopied : UiSendRemotePayment()

    data class PaymentLinkStartShare(
        val remotePaymentInfoResponse: RemotePaymentInfoResponse?
    ) : UiSendRemotePayment()
}
