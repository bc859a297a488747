/*
 * Holds the mutable state of one payment as it is gathered and turns it into two request objects.
 * totalAmount adds the tip, computed from the base amount, to that amount; externalPayment and
 * internalPayment each recompute this sum instead of reading a stored total. externalPayment
 * yields nothing until both amount and location are set, while internalPayment always builds a
 * result and uses zero for a missing amount. The transaction type is either set directly or
 * derived from the card and the paymentInfo subtype, and reset gives the fields a new amount and
 * location and puts the rest back to their starting values.
 */
package com.ixvavex.payments.payment

import com.ixvavex.common.extensions.bigDecimal
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.CardType
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.external.TransactionType
import com.ixvavex.payments.models.payment.internal.InternalPayment
import com.ixvavex.payments.models.payment.internal.PaymentCart
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.PaymentInfoCapability
import com.ixvavex.payments.models.payment.internal.PaymentInfoSubtype
import com.ixvavex.payments.models.payment.internal.PaymentInfoType
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.terminal.models.HardwareCapabilities
import java.math.BigDecimal

class StandardPaymentHolder : PaymentHolder {

    /**
     * Nullable, but every calculation below treats null as zero, or as no external payment at all.
     */
    override var amount: BigDecimal? = 0.0.bigDecimal
    override var paymentOrder: Int = 1
    override var requiresPin: Boolean = false
    override var transactionType: TransactionType? = null
    override var tip: Tip? = null
    override var mdc: String? = null
    override var panProfileId: String? = null
    override var card: Card? = null
    override var cardToken: String? = null
    override var installment: Installment? = null
    override var invoiceId: String? = null
    override var paymentId: String? = null
    override var location: Location? = null
    override var cartId: String? = null
    override var receiptId: String? = null
    override var transactionId: String? = null
    override var capabilities: HardwareCapabilities? = null
    override var paymentMethod: PaymentMethod = PaymentMethod.Card
    override var emvStatusRequested: Boolean = false
    override var paymentApproved: Boolean = false
    /**
     * Starts as a keyed card with no capability; reset restores the same triple, and
     * transactionType() reads its subtype.
     */
    override var paymentInfo: PaymentInfo = PaymentInfo(
        PaymentInfoType.CARD,
        PaymentInfoSubtype.KEYED,
        PaymentInfoCapability.NONE
    )
    override var itemInfo: String? = null
    override var walletUserId: String? = null

    /**
     * The tip is computed from the base amount, not the total: if tip.tipAmount gives 1.50 for an
     * amount of 10.00, the result is 11.50. A null amount gives zero even when a tip is set.
     */
    override fun totalAmount(): BigDecimal =
        amount?.let {
            val tipAmount = tip?.tipAmount(it) ?: 0.0.bigDecimal
            it.add(tipAmount)
        } ?: 0.0.bigDecimal


    override fun tipAmount(): BigDecimal =
        tip?.tipAmount(amount ?: 0.0.bigDecimal) ?: 0.0.bigDecimal

    /**
     * Returns null unless both amount and location are set; the totals match totalAmount() and
     * tipAmount() for the same state.
     */
    override fun externalPayment(): PaymentTransaction? {
        return amount?.let { amount ->
            location?.let { location ->
                val tipAmount = tip?.tipAmount(amount) ?:0.0.bigDecimal
                PaymentTransaction(
                    totalAmount = amount.add(tipAmount),
                    amount = amount,
                    tipAmount = tipAmount,
                    location = location,
                    transactionType = transactionType(),
                    cartId = cartId,
                    paymentOrder = paymentOrder,
                    tip = tip,
                    installment = installment,
                    invoiceId = invoiceId,
                    paymentId = paymentId,
                    transactionId = transactionId,
                    paymentMethod = paymentMethod,
                    receiptId = receiptId,
                    requiresPin = requiresPin
                )
            }
        }
    }

    override fun internalPayment(): InternalPayment {
        // Used only as the base for the tip; the InternalPayment amount itself is the
        // tip-inclusive total.
        val amount = this.amount ?: 0.0.bigDecimal
        return InternalPayment().apply {
            this.amount = this@StandardPaymentHolder.totalAmount()
            this.panProfileId = this@StandardPaymentHolder.panProfileId
            this.creditCard = this@StandardPaymentHolder.card
            this.cardToken = this@StandardPaymentHolder.cardToken
            // A null or blank cart id leaves cart unset rather than creating a PaymentCart with an
            // empty id.
            this.cart = cartId?.takeIf { it.isNotBlank() }
                ?.let { PaymentCart(it, paymentOrder) }
            this.invoiceNumber = invoiceId
            this.itemInfo = this@StandardPaymentHolder.itemInfo
            this.latitude = location?.latitude.toString()
            this.longitude = location?.longitude.toString()
            this.term = installment?.string
            this.tipAmount = tip?.tipAmount(amount) ?: 0.0.bigDecimal
            this.transactionId = this@StandardPaymentHolder.transactionId
            this.walletUserId = this@StandardPaymentHolder.walletUserId
            this.paymentInfo = this@StandardPaymentHolder.paymentInfo
            this.hardwareCapabilities = this@StandardPaymentHolder.capabilities
        }
    }

    /**
     * Sets the given amount and location and puts each field below back to its initializer value,
     * including paymentOrder 1 and the keyed card PaymentInfo.
     */
    override fun reset(amount: BigDecimal, location: Location?) {
        this.amount = amount
        this.location = location
        requiresPin = false
        transactionType = null
        tip = null
        installment = null
        invoiceId = null
        paymentId = null
        cartId = null
        paymentOrder = 1
        receiptId = null
        transactionId = null
        capabilities = null
        card = null
        cardToken = null
        paymentMethod = PaymentMethod.Card
        paymentApproved = false
        emvStatusRequested = false
        paymentInfo = PaymentInfo(
            PaymentInfoType.CARD,
            PaymentInfoSubtype.KEYED,
            PaymentInfoCapability.NONE
        )
        itemInfo = null
        panProfileId = null
        walletUserId = null
    }

    /**
     * An explicitly set type always wins. Otherwise the type follows paymentInfo.subtype, taking
     * the PAN and card type from the card if there is one. That result is cached; without a card
     * the type is rebuilt on each call, so a later subtype change still counts. Example: no card
     * and subtype SWIPED gives Swipe with an empty PAN and CardType.UNKNOWN.
     */
    private fun transactionType(): TransactionType {
        // Local copies of the mutable properties let the when branches smart-cast them to
        // non-null.
        val card = card
        val transactionType = transactionType
        return when {
            transactionType != null -> transactionType
            // The derived type is only kept once a card is known
            card != null -> {
                // A card without a PAN is looked up as an empty string.
                val pan = card.pan() ?: ""
                CardType.typeFromMaskedCard(pan).let { type ->
                    when (paymentInfo.subtype) {
                        PaymentInfoSubtype.KEYED -> TransactionType.Keyed(pan, type)
                        PaymentInfoSubtype.EMV_SIGNATURE,
                        PaymentInfoSubtype.EMV_PIN -> TransactionType.EMV(pan, type)
                        PaymentInfoSubtype.SWIPED -> TransactionType.Swipe(pan, type)
                        PaymentInfoSubtype.NFC_EMV_SIGNATURE ->
                            TransactionType.NFCEmv(pan, type)
                        PaymentInfoSubtype.NFC_SWIPE -> TransactionType.NFCSwipe(pan, type)
                        else -> TransactionType.Unknown
                    }
                }.also {
                    this.transactionType = it
                }
            }
            else -> {
                // Same subtype mapping as above, but with no PAN and an unknown card type; nothing
                // is stored.
                val unknownCardType = CardType.UNKNOWN
                when (paymentInfo.subtype) {
                    PaymentInfoSubtype.KEYED ->
                        TransactionType.Keyed("", unknownCardType)
                    PaymentInfoSubtype.EMV_SIGNATURE,
                    PaymentInfoSubtype.EMV_PIN -> TransactionType.EMV("", unknownCardType)
                    PaymentInfoSubtype.SWIPED -> TransactionType.Swipe("", unknownCardType)
                    PaymentInfoSubtype.NFC_EMV_SIGNATURE ->
                        TransactionType.NFCEmv("", unknownCardType)
                    PaymentInfoSubtype.NFC_SWIPE -> TransactionType.NFCSwipe("", unknownCardType)
                    else -> TransactionType.Unknown
                }
            }
        }
    }


}
