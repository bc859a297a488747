/*
 * Manually entered card details, each field mapped to a Gson key such as card_no or exp_date.
 */
package com.ixvavex.payments.models.payment.internal.cards

import com.google.gson.annotations.SerializedName

/**
 * All fields are non-null, so pan() never returns null here.
 */
data class KeyedCard(
    @SerializedName("card_no")
    val cardNumber: String,
    @SerializedName("cvv")
    val cvv: String,
    @SerializedName("zipcode")
    val postalCode: String,
    @SerializedName("exp_date")
    val expirationDate: String
) : Card
