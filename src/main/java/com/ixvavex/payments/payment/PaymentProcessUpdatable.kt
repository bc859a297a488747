package com.ixvavex.payments.payment

import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.terminal.TerminalError

/**
 * Progress callbacks for a payment being processed.
 */
interface PaymentProcessUpdatable {
    fun onPollingPayment()

    fun onPaymentSuccess()

    /**
     * subStatusMessage is optional detail attached to the failure.
     */
    fun onPaymentFailed(error: TerminalError.Payment,
                        subStatusMessage: SubStatus.SubStatusDetail? = null)

    /**
     * Notify to interested parties that it is loosing connection and attempting to regain it.
     */
    fun onAttemptReconnection()
}
