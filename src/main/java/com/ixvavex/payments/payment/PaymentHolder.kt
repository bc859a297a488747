/*
 * Describes the mutable state of a single payment. It holds the amount, tip, installment,
 * identifiers such as paymentId, transactionId and receiptId, card and PIN data, the chosen
 * payment method, hardware capabilities and approval and EMV status flags. Besides plain
 * properties it derives tipAmount, totalAmount and internal and external views of the payment.
 * reset clears the data so one holder can serve the next payment; its defaults are a zero amount
 * and no location. PaymentManagerFactory gives each new BasicPaymentManager its own
 * StandardPaymentHolder.
 */
package com.ixvavex.payments.payment

import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.external.TransactionType
import com.ixvavex.payments.models.payment.internal.InternalPayment
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.terminal.models.HardwareCapabilities
import java.math.BigDecimal

interface PaymentHolder {
    var tip: Tip?
    var installment: Installment?
    var itemInfo: String?
    var transactionType: TransactionType?
    var cardToken: String?
    var paymentInfo: PaymentInfo
    var paymentApproved: Boolean
    var invoiceId: String?
    var walletUserId: String?
    var amount: BigDecimal?
    var paymentId: String?
    var transactionId: String?
    var receiptId: String?
    var paymentOrder: Int
    var emvStatusRequested: Boolean
    var capabilities: HardwareCapabilities?
    var panProfileId: String?
    var location: Location?
    var requiresPin: Boolean

    var cartId: String?

    var mdc: String?

    var card: Card?

    // paymentMethod selected for transaction
    var paymentMethod: PaymentMethod

    /**
     * Returns the tip amount.
     */
    fun tipAmount(): BigDecimal

    /**
     * Returns the total amount of the payment.
     */
    fun totalAmount(): BigDecimal

    /**
     * Returns the internal payment.
     */
    fun internalPayment(): InternalPayment

    /**
     * Returns the external payment.
     */
    fun externalPayment(): PaymentTransaction?

    /**
     * Clears payment holder, resets all data.
     */
    fun reset(amount: BigDecimal = BigDecimal(0.0), location: Location? = null)
}
