/*
 * PaymentInfo entry method; KEYED and CARD_ON_FILE have no companion preset.
 */
package com.ixvavex.payments.models.payment.internal

enum class PaymentInfoSubtype {
    KEYED,
    EMV_SIGNATURE,
    EMV_PIN,
    SWIPED,
    CARD_ON_FILE,
    NFC_EMV_SIGNATURE,
    NFC_SWIPE
}
