/*
 * Receives each connection status together with the reader type it concerns.
 */
package com.ixvavex.terminal.reader

interface ReaderConnectionStateWatcher {
    fun update(status: ReaderConnectionStatus, reader: ReaderType)
}
