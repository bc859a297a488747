/*
 * Wraps a connection state of type T and forwards connected-device queries to it.
 */
package com.ixvavex.terminal.reader

class ReaderConnectionState<T : ConnectionState>(
    val connectionState: T
) {
    fun hasConnectedDevice(): Boolean = connectionState.hasConnectedDevice()
}
