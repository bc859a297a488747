/*
 * Exposes one DspreadReader as a ReaderManager for the payment flow. connect attaches a
 * PaymentReaderProcessor and then creates the reader. Its connection state is mapped to
 * ReaderConnectionState, and that mapping is also where activeReader gets set. Transaction calls
 * go either straight to the service or through activeReader, and those that go through
 * activeReader do nothing while it is null.
 */
package com.ixvavex.dspread.managers

import android.content.Context
import androidx.lifecycle.LiveData
import com.ixvavex.common.extensions.map
import com.ixvavex.dspread.ClipPlusApi
import com.ixvavex.dspread.DspreadConnectionState
import com.ixvavex.dspread.DspreadReader
import com.ixvavex.dspread.utils.TLVParser
import com.ixvavex.payments.processor.PaymentReaderProcessor
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.reader.Reader
import com.ixvavex.terminal.reader.ReaderConnectionManager
import com.ixvavex.terminal.reader.ReaderConnectionState
import com.ixvavex.terminal.reader.ReaderManager
import com.ixvavex.terminal.reader.ReaderProcessor

internal class DspreadReadersManager(
        private val readerApi: ClipPlusApi,
        private val service: DspreadReader,
        private val tlvParser: TLVParser
) : ReaderManager<DspreadConnectionState> {

    /**
     * Null until the first connection state passes through the mapping; after that it is the
     * service itself.
     */
    private var activeReader : Reader? = null

    override val readerInfo get() = activeReader?.liveReaderInfo

    override val readerConnectionState: LiveData<ReaderConnectionState<DspreadConnectionState>> = map(service.connectionState) {
        activeReader = service
        ReaderConnectionState(it)
    }

    /**
     * Each read builds a new ClipPlusConnectionManager already connected to this service, so
     * listeners and cached info are not shared with earlier instances.
     */
    override val readerConnectionManager: ReaderConnectionManager get() {
        return ClipPlusConnectionManager(readerApi).apply { connect(service) }
    }

    override fun connect(
            context: Context,
            processor: ReaderProcessor,
            limits: DeviceLimits?) {
        // The processor is cast without a check, so a ReaderProcessor of any other type throws
        // ClassCastException before create runs.
        service.connect(processor as PaymentReaderProcessor)
        service.create(context, limits)
    }

    override fun updateCtlsSupport(flag: Boolean) {
        service.updateCtlsSupport(flag)
    }

    override val hardware get() = activeReader?.hardware

    override fun startWaitingForCard() {
        activeReader?.startWaitingForCard()
    }

    override fun startNfcTransaction() {
        service.startNfcTransaction()
    }

    override fun finishContactlessTransaction() {
        service.finishContactlessTransaction()
    }

    override fun stopWaitingForCard() {
        // With no active reader the elvis falls back to noReader, which does nothing and returns
        // Unit.
        activeReader?.stopWaitingForCard()?:noReader()
    }
    private fun noReader()  =Unit
    override fun processOnlineResult(result: String) {
        activeReader?.processOnlineResult(result)?:noReader()
    }

    override fun startEmvTransaction() {
        activeReader?.startEmvTransaction()
    }

    override fun selectCardApplicationIndex(index: Int) {
        activeReader?.selectCardApplicationIndex(index)?:noReader()
    }

    override fun cancelTransaction() {
        activeReader?.cancelTransaction()?:noReader()
    }

    // The PAN is carried in the first tag whose meaning starts with "C4"
    override fun panFromTlv(tlv: String): String? =
            tlvParser.decode(tlv).firstOrNull {
                it.tag_meaning?.startsWith("C4") == true
            }?.value

    /**
     * Read straight from the service, so it answers even before activeReader is set.
     */
    override val isChipInserted get() =
            service.isChipInserted
}
