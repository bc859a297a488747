/*
 * Callback for reporting a terminal initialization error to a listener.
 */
package com.ixvavex.payments.payment

import com.ixvavex.terminal.TerminalError

interface InitializationManagerUpdatable {
    fun onInitializedError(error: TerminalError.InitializedError)
}
