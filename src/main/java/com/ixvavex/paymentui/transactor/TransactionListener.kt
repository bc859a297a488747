package com.ixvavex.paymentui.transactor

import com.ixvavex.common.StatusCode
import com.ixvavex.payments.models.Transaction
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentTransaction

/**
 * Receives the steps of a card payment as the terminal goes through them (see TransactionManager).
 */
interface TransactionListener {
    fun onWaitingForCard()
    fun onWaitingForPIN()
    fun onSelectCardApplications(applications: List<String>)
    fun onProcessing()
    fun onSelectInstallments(installments: Array<Installment>)
    fun onProcessingPayment()
    fun onProcessingPolling()
    fun onProcessingAttemptReconnection()
    fun onPaymentFinished(paymentTransaction: PaymentTransaction, invoiceId: String?, isBasicPayment: Boolean)
    fun showSignature(transaction: Transaction?, paymentTransaction: PaymentTransaction, isBasicPayment: Boolean)
    fun onTransactionCancelled()
    fun onError(errorType: StatusCode.Transaction, subStatus: StatusCode.PaymentSubStatus?)
}
