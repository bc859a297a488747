/*
 * Pairs a CardType with the cardLast4 string, compared by value.
 */
package com.ixvavex.payments.models.payment.internal

import com.ixvavex.payments.models.payment.external.CardType

data class Card(val cardType: CardType, val cardLast4: String)
