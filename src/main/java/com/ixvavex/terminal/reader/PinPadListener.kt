/*
 * Callback through which a PinPadManager is handed to code that must drive PIN entry.
 */
package com.ixvavex.terminal.reader

interface PinPadListener {
    fun pinPadProvided(pinPadManager: PinPadManager)
}
