/*
 * Combines card transaction control with connection handling for one connection state type.
 * connect hands the reader a ReaderProcessor and optional limits, while live data exposes reader
 * info and connection state.
 */
package com.ixvavex.terminal.reader

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.models.ReaderInfo

interface ReaderManager<T : ConnectionState> : ReaderTransactor {
    /**
     * Nullable, so a manager may expose no reader info at all.
     */
    val readerInfo: MutableLiveData<ReaderInfo>?
    val readerConnectionState: LiveData<ReaderConnectionState<T>>
    val readerConnectionManager: ReaderConnectionManager
    fun connect(context: Context, processor: ReaderProcessor, limits: DeviceLimits?)
    fun panFromTlv(tlv: String): String?
    fun updateCtlsSupport(flag: Boolean)
    /**
     * The empty default body means only managers that override it refresh info.
     */
    fun updateReaderInfo() {}
}
