package com.ixvavex.payments.services.responses

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
internal data class EmvOnlineResponse(
    @SerializedName("emv_onlineResult")
    val onlineResult: String,
)
