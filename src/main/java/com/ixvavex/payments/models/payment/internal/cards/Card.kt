/*
 * Shared card type whose pan() returns each matched type's number field.
 */
package com.ixvavex.payments.models.payment.internal.cards

interface Card {
    /**
     * Any type not matched here returns null.
     */
    fun pan(): String? = when (this) {
        is SwipeCard -> cardNumber
        is EMVCard -> cardNumber
        is KeyedCard -> cardNumber
        is StubCard -> maskedPan
        else -> null
    }
}
