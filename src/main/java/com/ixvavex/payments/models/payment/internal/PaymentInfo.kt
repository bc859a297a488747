/*
 * Gson-mapped triple of type, subtype and capability that describes how a card was read. The
 * companion holds fixed combinations to reuse. As a data class it compares by value, so == matches
 * a preset.
 */
package com.ixvavex.payments.models.payment.internal

import com.google.gson.annotations.SerializedName

data class PaymentInfo(
    @SerializedName("type")
    val type: PaymentInfoType,
    @SerializedName("sub_type")
    val subtype: PaymentInfoSubtype,
    @SerializedName("capability")
    val capability: PaymentInfoCapability
) {
    companion object {
        val swipe = PaymentInfo(
            PaymentInfoType.CARD,
            PaymentInfoSubtype.SWIPED,
            PaymentInfoCapability.SWIPE
        )
        /**
         * emv and emvPin differ only in subtype, and both use ICC.
         */
        val emv = PaymentInfo(
            PaymentInfoType.CARD,
            PaymentInfoSubtype.EMV_SIGNATURE,
            PaymentInfoCapability.ICC
        )

        val emvPin = PaymentInfo(
            PaymentInfoType.CARD,
            PaymentInfoSubtype.EMV_PIN,
            PaymentInfoCapability.ICC
        )

        /**
         * NFC presets keep their contact counterparts' capability: SWIPE for NFC swipe, ICC for
         * NFC EMV.
         */
        val nfc_swipe = PaymentInfo(
            PaymentInfoType.CARD,
            PaymentInfoSubtype.NFC_SWIPE,
            PaymentInfoCapability.SWIPE
        )

        val nfc_emv = PaymentInfo(
            PaymentInfoType.CARD,
            PaymentInfoSubtype.NFC_EMV_SIGNATURE,
            PaymentInfoCapability.ICC
        )
    }
}
