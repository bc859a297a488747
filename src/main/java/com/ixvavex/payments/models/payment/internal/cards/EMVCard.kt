/*
 * Card carrying EMV TLV data, mapped by Gson keys; its number may be null.
 */
package com.ixvavex.payments.models.payment.internal.cards

import com.google.gson.annotations.SerializedName

data class EMVCard(
    @SerializedName("emv_tlv") val emvTlv: String,
    @SerializedName("card_no") val cardNumber: String?
) : Card
