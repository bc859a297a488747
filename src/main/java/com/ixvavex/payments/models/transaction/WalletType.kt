package com.ixvavex.payments.models.transaction

import com.google.gson.annotations.SerializedName

/**
 * Represents the type of the wallet used for the transaction.
 */
enum class WalletType {

    /**
     * Represents a points wallet.
     */
    @SerializedName("POINTS")
    Points,

    /**
     * Represents a card wallet.
     */
    @SerializedName("CARD")
    Card

}
