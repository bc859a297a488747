/*
 * Describes how a card was read, as one of five concrete variants or Unknown. Every variant
 * carries the masked PAN and card type from the shared constructor. The nested Type enum mirrors
 * the variants so callers can switch on a plain value.
 */
package com.ixvavex.payments.models.payment.external

/**
 * Class representing Transaction types
 */
sealed class TransactionType(
    val maskedPan: String,
    val cardType: CardType
) {

    class EMV(maskedPan: String, cardType: CardType) : TransactionType(maskedPan, cardType)

    class Swipe(maskedPan: String, cardType: CardType) : TransactionType(maskedPan, cardType)

    class Keyed(maskedPan: String, cardType: CardType) : TransactionType(maskedPan, cardType)

    class NFCSwipe(maskedPan: String, cardType: CardType) : TransactionType(maskedPan, cardType)

    class NFCEmv(maskedPan: String, cardType: CardType) : TransactionType(maskedPan, cardType)

    /**
     * Unknown is a singleton with an empty masked PAN and CardType.UNKNOWN.
     */
    object Unknown : TransactionType("", CardType.UNKNOWN)

    enum class Type {
        EMV,
        Swipe,
        Keyed,
        Unknown,
        NFCSwipe,
        NFCEmv
    }

    /**
     * The else branch maps Unknown, and any subclass lacking its own branch, to Type.Unknown.
     */
    val type: Type
        get() = when (this) {
            is EMV -> Type.EMV
            is Swipe -> Type.Swipe
            is Keyed -> Type.Keyed
            is NFCSwipe -> Type.NFCSwipe
            is NFCEmv -> Type.NFCEmv
            else -> Type.Unknown
        }
}
