/*
 * Models each stage and outcome of a reader connection as a sealed hierarchy, so a when over it
 * can be exhaustive.
 */
package com.ixvavex.terminal.reader

import android.bluetooth.BluetoothDevice

/**
 * Stages without data are singletons, while the others carry the reader type, the found devices or
 * the battery level.
 */
sealed class ReaderConnectionStatus {
    object EnablingBluetooth : ReaderConnectionStatus()
    class Connecting(val readerType: ReaderType) : ReaderConnectionStatus()
    class ConnectionFailed(val readerType: ReaderType) : ReaderConnectionStatus()
    class ConnectionLost(val readerType: ReaderType) : ReaderConnectionStatus()
    object Searching : ReaderConnectionStatus()
    object NoDevicesFound : ReaderConnectionStatus()
    class MultipleReaders(val readers: List<BluetoothDevice>) : ReaderConnectionStatus()
    object NoReader : ReaderConnectionStatus()
    object BluetoothHelp : ReaderConnectionStatus()
    object SubmitTicket : ReaderConnectionStatus()
    class Connected(val battery: Double) : ReaderConnectionStatus()
}
