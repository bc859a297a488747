/*
 * Holds a limit check result: an optional transaction id and an Ok or Failed status that Gson
 * reads from the numeric JSON status string.
 */
package com.ixvavex.payments.services.responses

import com.google.gson.annotations.SerializedName

/**
 * @suppress
 */
internal data class LimitStatusResponse(
    @SerializedName("id")
    val transactionId: String?,

    @SerializedName("status")
    val status: LimitCheckStatus
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LimitStatusResponse

        if (transactionId != other.transactionId) return false

        return status == other.status
    }

    override fun hashCode(): Int {
        // Combines the id hash, 0 when the id is null, with the status hash using the multiplier
        // 31.
        return (transactionId?.hashCode() ?: 0) * 31 + status.hashCode()
    }

    enum class LimitCheckStatus(val value: Int) {
        @SerializedName("0")
        Ok(0),

        @SerializedName("-1")
        Failed(-1)
    }
}
