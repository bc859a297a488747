/*
 * Pairs a card security code with the postal code entered alongside it.
 */
package com.ixvavex.payments.models.payment.external

data class CVV(
    val cvv: String,
    val postalCode: String
) {
    companion object{
        fun empty(): CVV = CVV("","")
    }
}
