/*
 * Declares how a PaymentManager is obtained for a PaymentType, given the Processable to pass along
 * to it.
 */
package com.ixvavex.payments.payment

import com.ixvavex.payments.models.payment.external.PaymentType
import com.ixvavex.payments.processor.Processable
import com.ixvavex.terminal.reader.ConnectionState

interface IPaymentManagerFactory {
    fun <T : ConnectionState> getPaymentManager(paymentType: PaymentType,
                                                processor: Processable<T>): PaymentManager
}
