package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName
import com.ixvavex.payments.models.payment.internal.cards.Card

/**
 * @suppress
 */
internal data class TokenizeCardRequest(
    @SerializedName("credit_card")
    var creditCard: Card,
)
