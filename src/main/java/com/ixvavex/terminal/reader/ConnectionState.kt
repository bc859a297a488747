/*
 * Abstracts whether a device is connected and which reader type is active.
 */
package com.ixvavex.terminal.reader

interface ConnectionState {
    fun hasConnectedDevice(): Boolean
    fun activeReader(): ReaderType
}
