/*
 * Lists every state the remote-payment creation screen can be put into by its view model. Some
 * states are singleton objects and others carry data: an amount to show, an error to display, or
 * the created payment's info.
 */
package com.ixvavex.paymentui.views.remotepayment.create

import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.payments.remotepayment.domain.responses.RemotePaymentInfoResponse

import java.math.BigDecimal

sealed class UiCreateRemotePayment : UiState {
    data class ShowAmount(val amount: BigDecimal): UiCreateRemotePayment()
    object ShowSessionLoader : UiCreateRemotePayment()
    object SessionError : UiCreateRemotePayment()
    /**
     * The view model currently always passes a null message.
     */
    data class ShowErrorDialog(
        val error: StatusCode.ClipError,
        val message: StatusCode.PaymentSubStatus?
    ) : UiCreateRemotePayment()
    object NetworkError : UiCreateRemotePayment()
    object ShowGenerationError : UiCreateRemotePayment()
    object ShowMaxLimitError: UiCreateRemotePayment()
    object ShowLimitReachedError: UiCreateRemotePayment()
    /**
     * This is a plain class, not a data class, so two instances with equal responses are not
     * equal.
     */
    class OpenRemotePaymentCreateInfo(
        val response: RemotePaymentInfoResponse?
    ) : UiCreateRemotePayment()
    object ValidSessionState : UiCreateRemotePayment()
    object Loading : UiCreateRemotePayment()
    /**
     * Emitted on each email or concept assignment.
     */
    object UpdateData : UiCreateRemotePayment()
}
