/*
 * Defines the closed set of states for the send-receipt screen: initial, detail, loading toggles,
 * form contents, processing outcome and per-field errors, all Java-serializable.
 */
package com.ixvavex.paymentui.views.receipt

import com.ixvavex.common_ui.arch.UiState

import java.io.Serializable

sealed class UiSendReceipt : UiState, Serializable {

    object Initial : UiSendReceipt()

    data class ShowDetail(val type: ReceiptType) : UiSendReceipt()

    object ShowLoading : UiSendReceipt()

    object HideLoading : UiSendReceipt()

    data class FormReady(val phone: String?, val email: String?) : UiSendReceipt()

    /**
     * ProcessResult carries only boolean flags, while EmailPhoneError carries a FieldError for
     * each field.
     */
    data class ProcessResult(val emailError: Boolean, val phoneError: Boolean) : UiSendReceipt()

    data class EmailPhoneError(
        val emailError: FieldError,
        val phoneError: FieldError
    ) : UiSendReceipt()
}
