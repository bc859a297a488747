/*
 * Lists remote payment request statuses; Gson maps JSON values through each SerializedName, which
 * can differ from the constant name.
 */
package com.ixvavex.payments.remotepayment.domain.responses

import com.google.gson.annotations.SerializedName

enum class RemotePaymentStatus {
    @SerializedName("PENDING")
    PENDING,
    /**
     * Gson reads the JSON value COMPLETED as PAID.
     */
    @SerializedName("COMPLETED")
    PAID,
    @SerializedName("CANCELLED")
    CANCELLED,
    @SerializedName("EXPIRED")
    OVERDUE,
    @SerializedName("4")
    REFUNDED
}
