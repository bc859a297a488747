package com.ixvavex.payments.terminal

import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.payments.services.responses.SubStatus
import com.ixvavex.terminal.TerminalError

/**
 * Callbacks for terminal state, errors and payment or tip changes.
 */
interface TerminalStateListener {

	/** Error handling with a sub status description for a readable error.
	 *
	 * @param error [TerminalError] detailed error data.
	 * @param subStatusMessage [SubStatus.SubStatusDetail] describing message.
	 * */
	fun terminalError(error: TerminalError, subStatusMessage: SubStatus.SubStatusDetail?)

	/** Receives the current combined state of the terminal. */
	fun terminalState(state: TerminalState)

	fun terminalPaymentUpdated(payment: PaymentTransaction)

	fun terminalTipUpdated(tip: Tip)
}
