/*
 * Gson request body for creating a remote payment.
 */
package com.ixvavex.payments.remotepayment.domain.requests

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal
import java.util.Date

/**
 * currency has no annotation, so Gson names it after the property and sends MXN unless another
 * value is set.
 */
data class NewRemotePaymentBody(
    @SerializedName("amount") val amount: BigDecimal,
    @SerializedName("message") val message: String,
    @SerializedName("consumer_email") val customerEmail: String,
    @SerializedName("created_by_user_id") val createdBy: String? = null,
    @SerializedName("transaction_id") val transactionId: String = "",
    val currency: String = "MXN",
    @SerializedName("expires_at") val date: Date? = null
)
