/*
 * Holds the payment items from the "transactions" key, plus pagination data that may be absent.
 */
package com.ixvavex.payments.remotepayment.domain.responses

import com.google.gson.annotations.SerializedName

data class RemotePaymentHistoryResponse(
    @SerializedName("transactions")
    val history: List<RemotePaymentItem>,
    @SerializedName("pagination")
    val pagination: RemotePaymentPagination? = null,
)
