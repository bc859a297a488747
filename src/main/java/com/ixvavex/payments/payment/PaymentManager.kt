/*
 * Declares what a payment manager offers across a card transaction. A PaymentProcessor is
 * connected for callbacks, and the manager checks a limit, takes payment, CVV, installment and tip
 * data, starts and charges the payment, posts full and abbreviated EMV results and signatures, and
 * cancels or clears transaction data. It also exposes the current payment method, payment info,
 * card, PIN requirement, payment id, external transaction and total. BasicPaymentManager and
 * EmptyPaymentManager implement it, the latter only reporting an initialization error.
 */
package com.ixvavex.payments.payment

import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.CVV
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.Payment
import com.ixvavex.payments.models.payment.external.PaymentMethod
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Signature
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.models.payment.internal.PaymentInfo
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.payments.services.requests.Client
import com.ixvavex.terminal.CancelTransactionReason
import com.ixvavex.terminal.models.HardwareCapabilities
import java.math.BigDecimal

interface PaymentManager {

    var paymentMethod: PaymentMethod

    var paymentInfo: PaymentInfo

    var card: Card?

    var requiresPin: Boolean

    fun connect(processor: PaymentProcessor)

    fun checkLimit(client: Client)

    fun setPayment(payment: Payment, location: Location)

    fun setCvv(cvv: CVV)

    fun setInstallment(installment: Installment)

    fun setTip(tip: Tip)

    val paymentId: String?

    val externalPayment: PaymentTransaction?

    val total: BigDecimal

    fun startPayment(capabilities: HardwareCapabilities?)

    fun chargePayment()

    fun postFullEmvResult(tlv: String)

    fun uploadSignature(paymentId: String, signature: Signature)

    fun postAbbrEmvResult(result: String)

    fun resetSentFullEmvResult()

    fun cancelTransaction(reason: CancelTransactionReason)

    fun cancelApprovedTransaction(done: (Boolean) -> Unit)

    fun clearTransactionData()

    fun provideTerm(installment: Installment)

    fun checkDeclineReason()

}
