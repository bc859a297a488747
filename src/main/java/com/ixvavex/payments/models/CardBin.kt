package com.ixvavex.payments.models

/**
 * Represents a card's BIN.
 */
data class CardBin(val value: String)
