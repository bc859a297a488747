/*
 * Maps the JSON status codes "0" to "4" to named payment request states when Gson reads them.
 */
package com.ixvavex.payments.remotepayment.domain.responses

import com.google.gson.annotations.SerializedName

enum class RemotePaymentHistoryStatus {
    @SerializedName("0") PENDING,
    @SerializedName("1") PAID,
    @SerializedName("2") CANCELLED,
    @SerializedName("3") OVERDUE,
    @SerializedName("4") REFUNDED
}
