/*
 * Converts DspreadConnectionState values from the ClipPlusApi into the generic
 * ReaderConnectionStatus and pushes them to two consumers: a default watcher given to start, and
 * an optional callback that gets a ReaderInfo or null. Call start before anything else, because
 * defaultStateWatcher is lateinit and every status push writes to it. start seeds the state from
 * the api's current value, pushes it at once, then registers stateObserver again. Later states
 * arrive through stateObserver. A state equal to the last one is dropped. Any other state goes
 * through updateDSpreadState, which updates both consumers.
 */
package com.ixvavex.dspread.managers

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ixvavex.dspread.ClipPlusApi
import com.ixvavex.dspread.DspreadConnectionState
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ReaderConnectionState
import com.ixvavex.terminal.reader.ReaderConnectionStateManager
import com.ixvavex.terminal.reader.ReaderConnectionStateWatcher
import com.ixvavex.terminal.reader.ReaderConnectionStatus
import com.ixvavex.terminal.reader.ReaderType

class ActiveReaderConnectionStateManager(
    private val readerApi: ClipPlusApi,
) : ReaderConnectionStateManager {

    /**
     * Assigned in start; reaching updateDSpreadState before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var defaultStateWatcher: ReaderConnectionStateWatcher
    /**
     * Optional second consumer; while null, notifyConnectionWatcher does nothing.
     */
    private var readerConnectionWatcher: ((ReaderInfo?) -> Unit)? = null

    /**
     * Last state pushed; the initial Disconnected(false) maps to NoReader.
     */
    private var currentDSpreadState: DspreadConnectionState = DspreadConnectionState.Disconnected(false)

    /**
     * Passed to the default watcher with each status; updateDSpreadState sets it to DSpread.
     */
    private var activeReader: ReaderType = ReaderType.DSpread

    override fun start(lifecycleOwner: LifecycleOwner, defaultSubscriber: ReaderConnectionStateWatcher) {
        defaultStateWatcher = defaultSubscriber
        // With no current value in the api, the previous state is kept, which on a first start is
        // Disconnected(false).
        readerApi.connectionState.value?.let { value ->
            currentDSpreadState = value.connectionState
        }

        // Pushed even when unchanged, so a newly supplied default watcher gets the current status
        // right away.
        updateDSpreadState(currentDSpreadState)

        // Removing this same observer instance before observing again means a repeated start
        // leaves only one registration.
        removePastObserver()
        readerApi.observeReaderConnection(
            lifecycleOwner = lifecycleOwner,
            stateObserver = stateObserver,
        )
    }

    override fun watchReaderConnection(readerConnectionWatcher: (ReaderInfo?) -> Unit) {
        this.readerConnectionWatcher = readerConnectionWatcher
        // Replays the current state so a new callback does not wait for the next change.
        notifyConnectionWatcher(currentDSpreadState)
    }

    override fun stopWatchingReaderConnection() {
        readerConnectionWatcher = null
    }

    private fun removePastObserver() {
        readerApi.removeObserver(stateObserver)
    }

    private val stateObserver = Observer<ReaderConnectionState<DspreadConnectionState>> { state ->
        state ?: return@Observer
        updateStateWatcher(state)
    }

    private fun updateStateWatcher(readerConnectionState: ReaderConnectionState<DspreadConnectionState>) {
        val newState = readerConnectionState.connectionState
        // Deduplication relies on DspreadConnectionState equality, so a repeated Connecting
        // emission is ignored.
        if (newState == currentDSpreadState) return

        if (activeReader == ReaderType.DSpread || newState != currentDSpreadState) {
            updateDSpreadState(newState)
            // Updated only after both consumers have been notified with the new state.
            currentDSpreadState = newState
        }
    }

    private fun updateDSpreadState(state: DspreadConnectionState) {
        activeReader = ReaderType.DSpread
        defaultStateWatcher.update(transformDSpreadState(state), activeReader)
        notifyConnectionWatcher(state)
    }

    private fun notifyConnectionWatcher(state: DspreadConnectionState) {
        if (readerConnectionWatcher != null) {
            when (state) {
                is DspreadConnectionState.Connected -> {
                    // A Connected state whose device info is null does not invoke the callback at
                    // all, so it keeps whatever it last received.
                    state.device.info?.also { info ->
                        val readerInfo = ReaderInfo(
                            type = ReaderType.DSpread,
                            battery = info.batteryPercentage.toDouble(),
                            firmware = info.firmwareVersion,
                            serialNumber = state.device.ids.posId,
                            isCharging = state.device.hardware().isCharging,
                            sleepModeTime = info.sleepModeTime
                        )
                        readerConnectionWatcher?.invoke(readerInfo)
                    }
                }

                else -> {
                    // Every state other than Connected tells the callback that no reader is
                    // available.
                    readerConnectionWatcher?.invoke(null)
                }
            }
        }
    }

    private fun transformDSpreadState(state: DspreadConnectionState): ReaderConnectionStatus {
        return when (state) {
            DspreadConnectionState.Scanning.InProgress -> {
                ReaderConnectionStatus.Searching
            }

            is DspreadConnectionState.Scanning.WaitingForSelection -> {
                ReaderConnectionStatus.MultipleReaders(state.devices)
            }

            DspreadConnectionState.Connecting -> {
                ReaderConnectionStatus.Connecting(ReaderType.DSpread)
            }

            is DspreadConnectionState.Connected -> {
                // Connected without device info is reported as NoReader rather than Connected.
                if (state.device.info != null) {
                    ReaderConnectionStatus.Connected(state.device.battery)
                } else {
                    ReaderConnectionStatus.NoReader
                }
            }

            // This exact case must stay above the general Error branch; when picks the first
            // match, so moving it below would report ConnectionFailed instead of NoReader.
            DspreadConnectionState.Error.BluetoothNotEnabled -> {
                ReaderConnectionStatus.NoReader
            }

            DspreadConnectionState.Scanning.NoDevicesFound -> {
                ReaderConnectionStatus.NoDevicesFound
            }

            is DspreadConnectionState.Error -> {
                ReaderConnectionStatus.ConnectionFailed(ReaderType.DSpread)
            }

            is DspreadConnectionState.Disconnected -> {
                // Disconnected(true) becomes ConnectionLost(DSpread), while Disconnected(false)
                // becomes NoReader.
                if (state.previouslyConnected)
                    ReaderConnectionStatus.ConnectionLost(ReaderType.DSpread)
                else
                    ReaderConnectionStatus.NoReader
            }

        }
    }
}
