/*
 * Callback interface handed to a PaymentManager through connect. It is told of transaction-id
 * failures, reconnection attempts, polling, payment and limit-check outcomes, online EMV results
 * and installment terms. It answers queries on hardware capabilities, chip insertion and network
 * connectivity.
 */
package com.ixvavex.payments.payment

import com.ixvavex.payments.services.responses.InstallmentTermsResponse
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.HardwareCapabilities

interface PaymentProcessor {

    fun onTransactionIdGenerationFailed(error: TerminalError.TransactionIdGeneration)

    fun onAttemptReconnection()

    fun onPollingPayment()

    fun onPaymentSuccess()

    fun onPaymentFailed(error: TerminalError.Payment,
                        subStatusMessage: SubStatus.SubStatusDetail? = null)

    fun onLimitCheckSuccess()

    fun onLimitCheckFailed(error: TerminalError.LimitCheck)

    fun onOnlineProcessResultReceived(result: String)

    fun onGetInstallments(installmentsResponse: InstallmentTermsResponse)

    fun getHardWareCapabilities(): HardwareCapabilities?

    fun isChipInserted(): Boolean

    fun isNetworkConnected(): Boolean

    fun onRetrievingFullEmv()

    fun finishContactlessTransaction()
}
