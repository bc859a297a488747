/*
 * Picks a card network from the leading digits of a masked card number by testing prefix patterns
 * in a fixed order, with UNKNOWN as the fallback.
 */
package com.ixvavex.payments.models.payment.external

import java.util.regex.Pattern

enum class CardType {
    VISA,
    MASTERCARD,
    DISCOVER,
    AMEX,
    JCB,
    CARNET,
    SIVALE,
    UNKNOWN;

    companion object {

        fun typeFromMaskedCard(maskedCard: String): CardType {

            val regexVisa = Pattern.compile("^4\\d*")
            val regexMcard = Pattern.compile("^5[1-5]\\d*")
            val regexDiscover = Pattern.compile("^60\\d*")
            val regexAmex = Pattern.compile("^3[47]\\d*")
            val regexJCB = Pattern.compile("^35(2[8-9]|[3-8])\\d*")

            val matcherAmex = regexAmex.matcher(maskedCard)
            val matcherVisa = regexVisa.matcher(maskedCard)
            val matcherMcard = regexMcard.matcher(maskedCard)
            val matcherDiscover = regexDiscover.matcher(maskedCard)
            val matcherJCB = regexJCB.matcher(maskedCard)

            // Checks run in this order and the first match wins, while CARNET and SIVALE are never
            // returned here. Each pattern is anchored with ^, so find() only tests the start; for
            // example, "3530****" fails Amex's 3[47] and then matches JCB.
            return when {
                matcherVisa.find() -> VISA
                matcherMcard.find() -> MASTERCARD
                matcherDiscover.find() -> DISCOVER
                matcherAmex.find() -> AMEX
                matcherJCB.find() -> JCB
                else -> UNKNOWN
            }
        }
    }
}
