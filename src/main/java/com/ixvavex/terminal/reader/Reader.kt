/*
 * Extends the card transaction contract with reader data, live reader info, a connection flag and
 * sleep mode control.
 */
package com.ixvavex.terminal.reader

import androidx.lifecycle.MutableLiveData
import com.ixvavex.terminal.models.ReaderInfo

interface Reader : ReaderTransactor {
    val data: ReaderData
    fun updateSleepMode(time: Int)
    /**
     * Empty default bodies let implementations skip both the info refresh and teardown.
     */
    fun updateReaderInfo() {}
    val liveReaderInfo: MutableLiveData<ReaderInfo>
    val isConnected: Boolean
    fun tearDown() {}
}
