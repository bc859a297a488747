/*
 * Adapts the DSpread hardware to the generic Reader interface by forwarding each call to one of
 * two collaborators: connection setup, device info and sleep settings go to DspreadConnector,
 * while card and transaction steps go to DspreadTransactor. Connection status is not stored here
 * but read back from the connector's observable state on each access, so isConnected and
 * connectionState reflect whatever the connector last published.
 */
package com.ixvavex.dspread

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.ixvavex.common.extensions.uiThread
import com.ixvavex.payments.processor.PaymentReaderProcessor
import com.ixvavex.terminal.models.ClipHardware
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.Reader
import com.ixvavex.terminal.reader.ReaderData
import com.ixvavex.terminal.reader.ReaderType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DspreadReader(val connection: DspreadConnector, private val transaction: DspreadTransactor) : Reader {

    override fun tearDown() {
        super.tearDown()
    }

    val connectionState: LiveData<DspreadConnectionState>
        get() = connection.state

    override val liveReaderInfo: MutableLiveData<ReaderInfo> get() {
        return connection.liveDeviceInfo
    }

    /**
     * Null whenever the connector reports no current device.
     */
    override val hardware: ClipHardware?
        get() = connection.device()?.hardware()

    fun connect(processor: PaymentReaderProcessor) {
        transaction.connect(processor)
    }

    fun updateCtlsSupport(flag: Boolean) {
        transaction.setCtlsSupport(flag)
    }

    /**
     * Returns at once; the connector's setup runs in a new coroutine on uiThread, so callers
     * cannot rely on it having finished when this method returns.
     */
    fun create(context: Context, limits: DeviceLimits?) {
        CoroutineScope(uiThread).launch {
            connection.create(context, limits)
        }
    }

    /**
     * Also returns at once on uiThread; the launched job is not kept, so nothing in this class can
     * await or cancel the connect-or-scan attempt.
     */
    fun scanForReaders(context: Context) {
        CoroutineScope(uiThread).launch {
            connection.connectOrElseScan(context)
        }
    }

    override fun startWaitingForCard() {
        transaction.startWaitingForCard()
    }

    override fun stopWaitingForCard() {
        transaction.stopWaitingForCard()
    }

    override fun startEmvTransaction() {
        transaction.startEmvTransaction()
    }

    override fun startNfcTransaction() {
        transaction.startNfcTransaction()
    }

    override fun processOnlineResult(result: String) {
        transaction.processOnlineResult(result)
    }

    override fun selectCardApplicationIndex(index: Int) {
        transaction.selectCardApplicationIndex(index)
    }

    override fun cancelTransaction() {
        transaction.cancelTransaction()
    }

    override val data: ReaderData get() {
        return ReaderData(ReaderType.DSpread)
    }

    /**
     * False when the LiveData holds no value yet, since null is not a Connected instance.
     */
    override val isConnected: Boolean get() {
        return connectionState.value is DspreadConnectionState.Connected
    }

    override fun updateSleepMode(time: Int) {
        connection.updateSleepMode(time)
    }

    override fun finishContactlessTransaction() {
        transaction.finishContactlessTransaction()
    }

    override val isChipInserted: Boolean get() {
        return transaction.isChipInserted
    }

    override fun updateReaderInfo() {
        connection.updateReaderInfo()
    }
}
