/*
 * Callbacks for the success or failure of a limit check.
 */
package com.ixvavex.payments.payment

import com.ixvavex.terminal.TerminalError

interface LimitCheckUpdatable {
    fun onLimitCheckSuccess()

    fun onLimitCheckFailed(error: TerminalError.LimitCheck)
}
