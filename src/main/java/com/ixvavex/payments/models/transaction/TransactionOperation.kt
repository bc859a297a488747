package com.ixvavex.payments.models.transaction

import com.google.gson.annotations.SerializedName

/**
 * Represents the operation of a transaction.
 */
enum class TransactionOperation {
    /**
     * Represents the operation of a refund.
     */
    @SerializedName("R")
    Refund
}
