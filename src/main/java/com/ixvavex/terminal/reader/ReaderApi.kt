/*
 * Defines the entry point for one connection state type. It builds a matching ReaderManager from a
 * context and judges reader errors and PIN bypass from terminal errors. It also toggles
 * contactless support and lets lifecycle owners observe reader info and connection state changes.
 */
package com.ixvavex.terminal.reader

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.ReaderInfo

interface ReaderApi<T : ConnectionState> {
    val context: Context?
    val readerType: ReaderType
    val isHighAccuracyRequired: Boolean
    fun buildReaderManager(context: Context): ReaderManager<T>
    fun handleReaderError(error: TerminalError.Reader.Error): Boolean
    fun wasPinBypassed(error: TerminalError): Boolean
    fun updateCtlsSupport(flag: Boolean)
    fun watchReaderInfo(
        lifecycleOwner: LifecycleOwner,
        readerInfoObserver: Observer<ReaderInfo>
    )
    /**
     * Reader info watching is stopped per lifecycle owner, while connection observers are removed
     * by the observer instance.
     */
    fun stopWatchingReaderInfo(lifecycleOwner: LifecycleOwner)
    fun observeReaderConnection(
        lifecycleOwner: LifecycleOwner,
        stateObserver: Observer<ReaderConnectionState<T>>
    )
    fun removeObserver(stateObserver: Observer<ReaderConnectionState<T>>)
}
