/*
 * Starts with a lifecycle owner and a default watcher, then lets callers subscribe to connection
 * changes as nullable ReaderInfo or stop watching.
 */
package com.ixvavex.terminal.reader

import androidx.lifecycle.LifecycleOwner
import com.ixvavex.terminal.models.ReaderInfo

interface ReaderConnectionStateManager {
    fun start(lifecycleOwner: LifecycleOwner, defaultSubscriber: ReaderConnectionStateWatcher)
    fun stopWatchingReaderConnection()
    fun watchReaderConnection(readerConnectionWatcher: (ReaderInfo?) -> Unit)
}
