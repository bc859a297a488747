package com.ixvavex.payments.models.transaction

import com.google.gson.annotations.SerializedName

/**
 * Represents all possible status of a transaction.
 */
enum class TransactionStatus {

    /**
     * Represents a paid transaction.
     */
    @SerializedName("P")
    Paid,

    /**
     * Represents a refunded transaction.
     */
    @SerializedName("R")
    Refunded,

    /**
     * Represents a cancelled transaction.
     */
    @SerializedName("C")
    Cancelled,

    /**
     * Represents a declined transaction.
     */
    @SerializedName("D")
    Declined,

    /**
     * Represents an error transaction.
     */
    @SerializedName("E")
    Error


}
