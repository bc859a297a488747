/*
 * Wraps one EMV full-result string under the key emv_full_result_tlv.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName

internal data class EmvFullResultRequest(
    @SerializedName("emv_full_result_tlv")
    val emvFullResultTlv: String
)
