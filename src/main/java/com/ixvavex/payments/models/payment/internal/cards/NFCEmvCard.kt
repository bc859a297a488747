/*
 * Card holding EMV TLV data, whose cardNumber is @Transient, so Gson skips that field.
 */
package com.ixvavex.payments.models.payment.internal.cards

import com.google.gson.annotations.SerializedName

data class NFCEmvCard(
    @SerializedName("emv_tlv")
    val emvTlv: String,
    @Transient
    val cardNumber: String?
) : Card
