/*
 * Pairs an optional term with a transaction id sent as transaction_id.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName

internal data class ProvideTermRequest(
    var term: String?,
    @SerializedName("transaction_id")
    var transactionId: String
)
