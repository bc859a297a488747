/*
 * Card that carries only a masked PAN, which Gson writes as card_no.
 */
package com.ixvavex.payments.models.payment.internal.cards

import com.google.gson.annotations.SerializedName

internal data class StubCard(
    @SerializedName("card_no")
    val maskedPan: String
) : Card
