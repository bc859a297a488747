/*
 * Wraps one payment reply: a type string and two nullable bodies, one for status and one for
 * installment terms.
 */
package com.ixvavex.payments.services.responses

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
internal data class PaymentResponse(
    @SerializedName("type")
    val type: String,

    @SerializedName("status_response")
    val statusResponse: PaymentStatusResponse?,

    @SerializedName("installment_response")
    val installmentResponse: InstallmentTermsResponse?,
) {
    /**
     * Lists the two type strings; the type field holds a plain String, not this enum.
     */
    enum class PaymentResponseType(val value: String) {
        @SerializedName("installmentResponse")
        INSTALLMENT("installmentResponse"),

        @SerializedName("statusResponse")
        STATUS("statusResponse"),
    }
}
