/*
 * Holds the answer to a cancel request: an optional id and message, plus a status that Gson reads
 * from its JSON code.
 */
package com.ixvavex.payments.services.responses

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
data class PaymentCancelResponse(
    @SerializedName("id")
    val id: String?,

    @SerializedName("status")
    val status: PaymentCancelStatus,

    @SerializedName("status_message")
    val statusMessage: String?
) {
    /**
     * Codes 0 and 1 track cancel progress, while negative codes report refund availability, an
     * error or a timeout.
     */
    enum class PaymentCancelStatus(val value: Int) {
        @SerializedName("0")
        Requested(0),

        @SerializedName("1")
        Processed(1),

        @SerializedName("-1")
        RefundAvailable(-1),

        @SerializedName("-2")
        RefundUnavailable(-2),

        @SerializedName("-3")
        Error(-3),

        @SerializedName("-4")
        Timeout(-4)
    }
}
