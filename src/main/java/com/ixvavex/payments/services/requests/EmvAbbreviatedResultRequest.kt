/*
 * Pairs a payment id with its abbreviated EMV result string for one request body.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName

internal data class EmvAbbreviatedResultRequest(
    @SerializedName("payment_id")
    val paymentId: String,
    @SerializedName("emv_abbr_result")
    val emvAbbrResult: String
)
