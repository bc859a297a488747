/*
 * Callback reporting that transaction id generation failed, with its error.
 */
package com.ixvavex.payments.payment

import com.ixvavex.terminal.TerminalError

interface TransactionIdGenerationUpdatable {
    fun onTransactionIdGenerationFailed(error: TerminalError.TransactionIdGeneration)
}
