/*
 * Carries extra detail on a payment status: a nullable numeric code, a message, and a detail enum
 * parsed from the JSON detail string.
 */
package com.ixvavex.payments.services.responses

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
data class SubStatus(
    @SerializedName("code")
    val subStatusCode: Int?,
    @SerializedName("message")
    val subStatusMessage: String?,
    @SerializedName("detail")
    val subStatusDetail: SubStatusDetail?,
) {
    enum class SubStatusDetail(val value: String) {
        /**
         * Here and for INSUFFICIENT_FUNDS, value drops the RECEIVE_ prefix that the JSON string
         * carries.
         */
        @SerializedName("RECEIVE_GENERIC_DECLINE")
        GENERIC_DECLINE("GENERIC_DECLINE"),

        @SerializedName("RECEIVE_APPROVAL")
        RECEIVE_APPROVAL("RECEIVE_APPROVAL"),

        @SerializedName("RECEIVE_DECLINE_CALL_ISSUER")
        RECEIVE_DECLINE_CALL_ISSUER("RECEIVE_DECLINE_CALL_ISSUER"),

        @SerializedName("EMV_APPROVED")
        EMV_APPROVED("EMV_APPROVED"),

        @SerializedName("RECEIVE_DECLINE_INSUFFICIENT_FUNDS")
        INSUFFICIENT_FUNDS("INSUFFICIENT_FUNDS"),

        /**
         * The JSON string EMV_DECLINE is read as this constant, and its value repeats that JSON
         * string, not the constant name.
         */
        @SerializedName("EMV_DECLINE")
        RECEIVE_DECLINE_CALL_ISSUER_2("EMV_DECLINE"),

        @SerializedName("NO_CONN")
        NO_CONN("NO_CONN"),

        @SerializedName("MC_FALLBACK")
        MC_FALLBACK("MC_FALLBACK"),

        @SerializedName("AMEX_MERCHANT_BLOCKED")
        AMEX_MERCHANT_BLOCKED("AMEX_MERCHANT_BLOCKED"),

        @SerializedName("PENDING")
        PENDING("PENDING"),
    }
}
