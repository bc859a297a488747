/*
 * Translates the settings screen's actions into calls on Clip and ClipSession, and turns their
 * results into UISettings states through consume. dispatch handles the actions coming from the
 * screen. The ConnectionListener callbacks turn reader scan, connect and error events into states.
 * The ClipSDKReaderConnectionActionListener callbacks carry the bottom sheet's buttons back into
 * the SDK. The Start action has to come first, because it sets the login and logout flags that
 * showSession later reads and hands this object to Clip.start. readerInfo and
 * connectionFailedAttempts are shared between dispatch and the callbacks.
 */
package com.ixvavex.paymentui.views.settings

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.ixvavex.authentication.client.ClipSession
import com.ixvavex.authentication.client.LogoutListener
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.ActionState
import com.ixvavex.common_ui.arch.ScopedViewModel
import com.ixvavex.core_ui.ClipLoginActivity
import com.ixvavex.payments.managers.MerchantDeviceConfigManager
import com.ixvavex.paymentui.Clip
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.utils.AuthStatus
import com.ixvavex.paymentui.utils.IntentLauncher
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener
import com.ixvavex.terminal.models.ReaderInfo
import com.ixvavex.terminal.reader.ConnectionListener
import com.ixvavex.terminal.reader.ReaderConnectionStatus
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The settings screen's view model: the session (sign in through ClipLoginActivity, sign out), the
 * card reader (info, scan and connect through the bottom sheet, disconnect, sleep mode) and the
 * permissions the reader needs.
 */
class ClipSDKSettingsViewModel(uiDispatcher: CoroutineDispatcher) : ScopedViewModel<UISettings>(uiDispatcher),
    ConnectionListener, ClipSDKReaderConnectionActionListener, KoinComponent {

    /**
     * Injected through Koin on first use; only the two contact buttons of the bottom sheet use it.
     */
    private val intentLauncher: IntentLauncher by inject()

    /**
     * Both flags are read from the Start intent and default to false. Until Start runs, every
     * session state is shown without a login or logout option.
     */
    private var loginEnabled = false
    private var logoutEnabled = false
    /**
     * Counts consecutive connection failures. The first failure reports 1 and the second reports
     * 2, and onDeviceConnected resets it to 0.
     */
    private var connectionFailedAttempts = 0
    /**
     * Cached from onDeviceInfoUpdated. It is cleared on disconnect and on unhandled connection
     * errors, so showReader never shows the info of a reader that is gone.
     */
    private var readerInfo: ReaderInfo? = null
    /**
     * Held in a field so that the instance RequestSessionInfo adds is the same one OnDestroy
     * removes.
     */
    private val sessionObserver = Observer<AuthStatus> { showSession(it) }

    override val uiState: LiveData<UISettings>
        get() = mUIState

    /**
     * Each action either calls the SDK, emits a single UISettings state, or starts or finishes an
     * activity.
     */
    override fun dispatch(action: ActionState) {
        when (action) {
            is ActionSettings.Start -> {
                // Missing extras read as false.
                loginEnabled = action.intent.getBooleanExtra("settings_login_enabled", false)
                logoutEnabled = action.intent.getBooleanExtra("settings_logout_enabled", false)
                Clip.start(action.lifecycleOwner, this)
                consume(UISettings.Started)
            }
            // From here on, every session status reaches showSession through sessionObserver.
            ActionSettings.RequestSessionInfo -> Clip.addSessionObserver(sessionObserver)
            ActionSettings.RequestReaderInfo -> showReader()
            is ActionSettings.TryToConnectReader -> tryToConnectReader()
            is ActionSettings.RequestPermissions -> Clip.requestClipPermissions(action.activity, PERMISSIONS_REQUEST)
            is ActionSettings.HandleOnPermissionResult -> handlePermissionResult(action.requestCode, action.grantResults)
            // The cached info is dropped as well, so a later RequestReaderInfo reports the
            // connection as lost.
            ActionSettings.DisconnectReader -> {
                Clip.disconnectReader()
                readerInfo = null
                consume(UISettings.DeviceConnectionLost)
            }
            is ActionSettings.RequestSleepModeTime -> consume(
                UISettings.ShowSleepModeList(SLEEP_MINUTES.map { minutes ->
                    if (minutes == 0) action.context.getString(R.string.clip_sdk_sleep_never)
                    else action.context.getString(R.string.clip_sdk_sleep_minutes, minutes)
                })
            )
            is ActionSettings.ChangeSleepModeTime -> SLEEP_MINUTES.getOrNull(action.selected)?.let { Clip.changeSleepMode(it) }
            // Logging out takes two actions: TryMakeLogout only asks for confirmation, and
            // DoLogout runs logout.
            ActionSettings.TryMakeLogout -> consume(UISettings.ShowConfirmationLogout)
            ActionSettings.DoLogout -> logout()
            is ActionSettings.RequestLoginSession -> action.activity.startActivityForResult(
                Intent(action.activity, ClipLoginActivity::class.java),
                LOGIN_REQUEST
            )
            is ActionSettings.ValidateRequestSessionIntent -> validateSessionIntent(action.requestCode, action.data)
            is ActionSettings.CloseActivity -> {
                // The result is set before finish so the caller receives RESULT_OK.
                action.activity.setResult(Activity.RESULT_OK)
                action.activity.finish()
            }
            is ActionSettings.OnDestroy -> {
                // Undoes the observer added by RequestSessionInfo.
                Clip.removeSessionObserver(sessionObserver)
                Clip.stopWatchingReaderInfo(action.lifecycleOwner)
            }
        }
    }

    /**
     * Refreshing shows the loader and Success shows the user. Any other status, such as a Failed
     * one, shows an inactive session.
     */
    private fun showSession(status: AuthStatus) {
        when (status) {
            AuthStatus.Refreshing -> consume(UISettings.ShowSessionLoader)
            is AuthStatus.Success -> consume(UISettings.ShowActiveSession(status.user, logoutEnabled))
            else -> consume(UISettings.ShowInactiveSession(loginEnabled))
        }
    }

    /**
     * readerInfo is copied to a local val so Kotlin can smart-cast it. A connected reader with
     * cached info shows the full info, a connected reader without info shows only its battery, and
     * anything else counts as connection lost.
     */
    private fun showReader() {
        val info = readerInfo
        val status = Clip.connectionStatus()
        when {
            status is ReaderConnectionStatus.Connected && info != null -> consume(UISettings.ShowReaderInfo(info))
            status is ReaderConnectionStatus.Connected -> consume(UISettings.DeviceConnected(status.battery))
            else -> consume(UISettings.DeviceConnectionLost)
        }
    }

    /**
     * Permissions are checked before scanning. When they are missing, the screen gets
     * MissingPermissions and can then dispatch RequestPermissions.
     */
    private fun tryToConnectReader() {
        if (!Clip.hasPermissions()) {
            consume(UISettings.MissingPermissions)
        } else {
            consume(UISettings.ExpandConnectionView)
            Clip.scanForReaders()
        }
    }

    private fun handlePermissionResult(requestCode: Int, grantResults: List<Int>) {
        // Results for other request codes are ignored. An empty grantResults passes all and so
        // counts as granted.
        if (requestCode == PERMISSIONS_REQUEST) {
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                consume(UISettings.PermissionsGranted)
            } else {
                consume(UISettings.ShowErrorDialog(StatusCode.Location.PERMISSIONS_DECLINED))
            }
        }
    }

    /**
     * The loader is not cleared here. On success only the session status changes, to
     * Failed(ALREADY_SIGNED_OUT), which showSession shows as an inactive session. On error,
     * ShowLogoutError is emitted.
     */
    private fun logout() {
        consume(UISettings.ShowSessionLoader)
        ClipSession.logout(object : LogoutListener {
            override fun onLogoutSuccess() {
                Clip.updateSessionStatus(AuthStatus.Failed(StatusCode.Session.ALREADY_SIGNED_OUT))
            }

            override fun onLogoutError(errorCode: StatusCode.ClipError) {
                consume(UISettings.ShowLogoutError)
            }
        })
    }

    /** The result of ClipLoginActivity: its user becomes the SDK's session. */
    private fun validateSessionIntent(requestCode: Int, data: Intent?) {
        // Results for other request codes are ignored.
        if (requestCode != LOGIN_REQUEST) return
        // as? yields null when the extra is missing or not a User, instead of throwing.
        val user = data?.getSerializableExtra("result_clip_user_data") as? User
        // The session changes only when the result is RESULT_OK and carries a user. With null data
        // the comparison is false, so a cancelled login leaves the session as it was.
        if (data?.getIntExtra("clip_result_code", Activity.RESULT_CANCELED) == Activity.RESULT_OK && user != null) {
            Clip.updateSessionStatus(AuthStatus.Success(user))
        }
    }

    /** Implements ConnectionListener **/
    override fun enablingBluetooth() = consume(UISettings.SearchingDevices)

    /**
     * Enabling Bluetooth and searching both show the same SearchingDevices state.
     */
    override fun onSearchingDevices() = consume(UISettings.SearchingDevices)

    override fun onScanFinished(foundDevices: List<BluetoothDevice>) = consume(UISettings.ScanFinished(foundDevices))

    override fun onConnectingDevice() = consume(UISettings.ConnectingToDevice)

    /**
     * Resetting here means the next run of failures counts from 1 again.
     */
    override fun onDeviceConnected(battery: Double) {
        connectionFailedAttempts = 0
        consume(UISettings.DeviceConnected(battery))
    }

    override fun onDeviceInfoUpdated(readerInfo: ReaderInfo) {
        this.readerInfo = readerInfo
        consume(UISettings.ShowReaderInfo(readerInfo))
    }

    /**
     * NO_DEVICES_FOUND becomes an empty ScanFinished, so the sheet treats it like a scan with no
     * results. Errors not named here drop the cached info and count as connection lost.
     */
    override fun onError(errorType: StatusCode.Connection) {
        when (errorType) {
            StatusCode.Connection.BLUETOOTH_UNAVAILABLE -> consume(UISettings.NoBluetoothAvailable)
            StatusCode.Connection.BLUETOOTH_MISSING_PERMISSIONS -> consume(UISettings.MissingPermissions)
            StatusCode.Connection.DEVICE_FAILED_TO_CONNECT ->
                consume(UISettings.FailedToConnectDevice(++connectionFailedAttempts))
            StatusCode.Connection.NO_DEVICES_FOUND -> consume(UISettings.ScanFinished(emptyList()))
            else -> {
                readerInfo = null
                consume(UISettings.DeviceConnectionLost)
            }
        }
    }

    /** Implements ClipSDKReaderConnectionActionListener (the bottom sheet's buttons) **/
    override fun onConnectToReader(device: BluetoothDevice) {
        // The merchant's saved device limits go with each connection request.
        Clip.connectToDevice(device, MerchantDeviceConfigManager.getSavedDeviceLimits())
    }

    override fun onScanReaders() = Clip.scanForReaders()

    override fun onCallCustomerHappiness() = intentLauncher.launchCallIntent("5550100000")

    override fun onEmailCustomerHappiness() = intentLauncher.launchEmailIntent("support@mail.example")

    /**
     * SLEEP_MINUTES fixes the order of the labels built for RequestSleepModeTime, so a selected
     * index maps straight back to it: index 5 is 0 minutes, shown as never. ChangeSleepModeTime
     * ignores an index out of range through getOrNull. The request codes tie results back to the
     * calls that asked for them.
     */
    companion object {
        private const val PERMISSIONS_REQUEST = 101
        private const val LOGIN_REQUEST = 103
        /** The reader's sleep times offered, in minutes; 0 never sleeps. */
        private val SLEEP_MINUTES = listOf(1, 5, 15, 30, 60, 0)
    }
}
