/*
 * Maps card brands to display data: a drawable for the brand logo and the number of CVV digits to
 * expect.
 */
package com.ixvavex.paymentui.extensions

import androidx.annotation.DrawableRes
import com.ixvavex.payments.models.payment.external.CardType
import com.ixvavex.paymentui.R

/**
 * CARNET, SIVALE and any brand not listed share the generic icon.
 */
@DrawableRes
fun CardType.image(): Int = when (this) {
    CardType.VISA -> R.drawable.ic_clip_sdk_card_visa
    CardType.MASTERCARD -> R.drawable.ic_clip_sdk_card_mastercard
    CardType.AMEX -> R.drawable.ic_clip_sdk_card_amex
    CardType.CARNET -> R.drawable.ic_clip_sdk_card_generic
    CardType.DISCOVER -> R.drawable.ic_clip_sdk_card_discover
    CardType.JCB -> R.drawable.ic_clip_sdk_card_jcb
    CardType.SIVALE -> R.drawable.ic_clip_sdk_card_generic
    else -> R.drawable.ic_clip_sdk_card_generic
}

/**
 * AMEX expects 4 digits; every other brand, unknown ones included, expects 3.
 */
fun CardType.cvvLength(): Int = when (this) {
    CardType.AMEX -> 4
    else -> 3
}
