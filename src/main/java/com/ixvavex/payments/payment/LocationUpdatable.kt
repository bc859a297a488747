/*
 * Callback for reporting a location-related terminal error to a listener.
 */
package com.ixvavex.payments.payment

import com.ixvavex.terminal.TerminalError

interface LocationUpdatable {
    fun onLocationError(error: TerminalError.Location)
}
