package com.ixvavex.payments.services.responses

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
internal data class PaymentStatusResponse(
    @SerializedName("id")
    val paymentId: String,

    @SerializedName("status")
    val status: PaymentPollingStatus,

    @SerializedName("status_message")
    val statusMessage: String?,

    @SerializedName("receipt_no")
    val receiptId: String?,

    @SerializedName("sub_status")
    val subStatus: SubStatus?,
) {
    /**
     * Gson maps by the SerializedName string, not by value, so the two must be kept in step. Codes
     * 4 and -1 are not listed, and any unlisted code deserializes to null despite the non-null
     * type. Zero and positive codes are in-progress or completed states; negative codes are
     * failures, per the constant docs below. Polling (0) means the result is not final yet, so
     * callers keep asking.
     */
    enum class PaymentPollingStatus(val value: Int) {
        /**
         * Unable to process payment
         * or is processing the payment
         */
        @SerializedName("0")
        Polling(0),

        /**
         * Payment approved
         */
        @SerializedName("1")
        Approved(1),

        /**
         * Result from refund
         */
        @SerializedName("2")
        Refunded(2),

        /**
         * Result from cancel
         */
        @SerializedName("3")
        Cancelled(3),

        /**
         * unable to finalise the payment
         */
        @SerializedName("5")
        EmvContext(5),

        /**
         * Cancel Requested
         */
        @SerializedName("6")
        CancelRequested(6),

        /**
         * Reversal requested
         */
        @SerializedName("7")
        ReversalRequested(7),

        /**
         * Approved but App Pending
         */
        @SerializedName("8")
        ApprovedAppPending(8),

        /**
         * fraud check has failed
         */
        @SerializedName("-2")
        FraudCheckFailed(-2),

        /**
         * Payment declined
         * or the customer has decided to press cancel on the app
         */
        @SerializedName("-3")
        Declined(-3),

        /**
         * Final check failed
         */
        @SerializedName("-4")
        InvalidData(-4),

        /**
         * Unknown error
         */
        @SerializedName("-5")
        OtherError(-5),

        /**
         * Cancel error
         */
        @SerializedName("-6")
        CancelError(-6),

        /**
         * Reversal error
         */
        @SerializedName("-7")
        ReversalError(-7)
    }
}
