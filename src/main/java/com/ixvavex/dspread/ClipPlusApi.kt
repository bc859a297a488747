/*
 * Adapts the DSpread QPOS Bluetooth SDK to the ReaderApi interface. buildReaderManager does the
 * setup once and wires the parts together: the SDK service, a preferences-backed store of saved
 * devices, a DSpreadBuffer that receives SDK callbacks and passes them to a transactor and a
 * connector, and a DspreadReadersManager over them. The connection-state, reader-info and
 * contactless methods all go through that manager's state, so buildReaderManager must be called
 * before any of them. Both error hooks always return false.
 */
package com.ixvavex.dspread

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.dspread.xpos.QPOSService
import com.ixvavex.common.adapters.GsonAdapters
import com.ixvavex.dspread.managers.AndroidBluetoothManager
import com.ixvavex.dspread.managers.DspreadReadersManager
import com.ixvavex.dspread.models.DspreadDevice
import com.ixvavex.dspread.storage.DeviceDataSource
import com.ixvavex.dspread.storage.DeviceLocalDataSource
import com.ixvavex.dspread.utils.TLVParser
import com.ixvavex.storage.ClipPrefs
import com.ixvavex.terminal.TerminalError
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderApi
import com.ixvavex.terminal.reader.ReaderConnectionState
import com.ixvavex.terminal.reader.ReaderManager
import com.ixvavex.terminal.reader.ReaderType
import java.lang.ref.WeakReference

class ClipPlusApi : ReaderApi<DspreadConnectionState> {
    override val isHighAccuracyRequired = false
    /**
     * Held weakly, so context returns null once the Context has been garbage collected.
     */
    private lateinit var weakContext: WeakReference<Context>
    /**
     * Lateinit: observing or removing an observer before buildReaderManager throws
     * UninitializedPropertyAccessException.
     */
    lateinit var connectionState: LiveData<ReaderConnectionState<DspreadConnectionState>>
    private lateinit var readerManager: ReaderManager<DspreadConnectionState>
    private var readerInfo: LiveData<ReaderInfo>? = null
    override val context: Context? get() = weakContext.get()
    override val readerType: ReaderType get() = ReaderType.DSpread
    private var sdkInitialized = false

    override fun buildReaderManager(context: Context): ReaderManager<DspreadConnectionState> {
        // Later calls return the first manager and ignore their context argument, so the SDK stays
        // bound to the Context from the first call.
        if (sdkInitialized) return readerManager
        this.weakContext = WeakReference(context)
        val reader = buildDSpreadReader(context)
        readerManager = DspreadReadersManager(this, reader, TLVParser())
        connectionState = readerManager.readerConnectionState
        sdkInitialized = true
        return readerManager
    }

    private fun buildDSpreadReader(context: Context): DspreadReader {
        val posService = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH)

        // A fixed-name preferences store with a Gson adapter for DspreadDevice backs the
        // saved-device data source.
        val prefs = ClipPrefs(context, "DspreadConnectionStore.connectionStore") {
            typeAdapters =
                mutableListOf(DspreadDevice::class.java to GsonAdapters(DspreadDevice::class.java))
        }
        val localDataSource: DeviceDataSource<DspreadDevice> = DeviceLocalDataSource(prefs)

        val dSpreadBuffer = DSpreadBuffer()
        posService.setContext(context)
        // SDK callbacks go to dSpreadBuffer through a Handler on the calling thread's looper, or
        // on the main looper when that thread has none.
        posService.initListener(Handler(Looper.myLooper() ?: Looper.getMainLooper()), dSpreadBuffer)
        posService.setAutomaticDisconnect(true)

        val transactor = DspreadTransactor(posService)
        val connector = DspreadConnector(
            posService,
            localDataSource,
            AndroidBluetoothManager(BluetoothAdapter.getDefaultAdapter()),
            context
        )
        // Done last, because the buffer takes the transactor and connector, and both must exist
        // first.
        dSpreadBuffer.connect(transactor, connector)

        return DspreadReader(connector, transactor)
    }

    override fun updateCtlsSupport(ctlsActive: Boolean) = readerManager.updateCtlsSupport(ctlsActive)

    override fun observeReaderConnection(
        lifecycleOwner: LifecycleOwner,
        stateObserver: Observer<ReaderConnectionState<DspreadConnectionState>>
    ) {
        connectionState.observe(lifecycleOwner, stateObserver)
    }

    override fun removeObserver(stateObserver: Observer<ReaderConnectionState<DspreadConnectionState>>) {
        connectionState.removeObserver(stateObserver)
    }

    override fun watchReaderInfo(
        lifecycleOwner: LifecycleOwner,
        readerInfoObserver: Observer<ReaderInfo>
    ) {
        // Taken fresh from the manager on each call, and kept so stopWatchingReaderInfo can detach
        // from the same LiveData.
        readerInfo = readerManager.readerInfo
        readerInfo?.let {
            it.observe(lifecycleOwner, readerInfoObserver)
            // The refresh is requested after the observer is attached, so the observer also
            // receives the updated value.
            readerManager.updateReaderInfo()
        }
    }

    override fun stopWatchingReaderInfo(lifecycleOwner: LifecycleOwner) {
        // Removes every observer this owner registered, not just the one from watchReaderInfo.
        readerInfo?.removeObservers(lifecycleOwner)
        readerInfo = null
    }

    /**
     * Returning false for every error leaves all reader errors to the caller.
     */
    override fun handleReaderError(error: TerminalError.Reader.Error): Boolean = false

    override fun wasPinBypassed(error: TerminalError) = false
}
