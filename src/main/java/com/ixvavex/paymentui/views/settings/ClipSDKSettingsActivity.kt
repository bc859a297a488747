package com.ixvavex.paymentui.views.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import com.ixvavex.common.extensions.percentageString
import com.ixvavex.common_ui.arch.ClipSDKBaseActivity
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.common_ui.dialogs.ClipSDKDialog
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.common_ui.views.ClipSDKCircularProgressView
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.components.ErrorDialogs
import com.ixvavex.paymentui.extensions.components.ErrorDialogsDelegate
import com.ixvavex.paymentui.views.custom.readerconnection.ClipSDKReaderConnectionBottomSheet
import com.ixvavex.terminal.models.ReaderInfo
import org.koin.androidx.scope.lifecycleScope
import org.koin.androidx.viewmodel.scope.viewModel

/**
 * The settings screen that ClipApi.showSettingsActivity starts: the session (log in where
 * "settings_login_enabled", log out where "settings_logout_enabled"), the card reader (info,
 * connect through the reader connection bottom sheet, sleep mode, disconnect) and its permissions.
 */
class ClipSDKSettingsActivity : ClipSDKBaseActivity<UISettings, ClipSDKSettingsViewModel>(), ErrorDialogsDelegate {

    override val viewModel: ClipSDKSettingsViewModel by lifecycleScope.viewModel(this)

    private val bottomSheet get() = findViewById<ClipSDKReaderConnectionBottomSheet>(R.id.readerStatusBottomSheet)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.clip_sdk_activity_settings)
        bottomSheet.startWatch(viewModel)
        addListeners()
        viewModel.dispatch(ActionSettings.Start(intent, this))
    }

    private fun addListeners() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.dispatch(ActionSettings.CloseActivity(this@ClipSDKSettingsActivity))
        })
        findViewById<Toolbar>(R.id.settingsToolbar).setNavigationOnClickListener {
            viewModel.dispatch(ActionSettings.CloseActivity(this))
        }
        findViewById<Button>(R.id.connectReaderButton).setOnClickListener {
            viewModel.dispatch(ActionSettings.TryToConnectReader(this))
        }
        findViewById<Button>(R.id.disconnectReaderButton).setOnClickListener {
            viewModel.dispatch(ActionSettings.DisconnectReader)
        }
        findViewById<Button>(R.id.sleepModeButton).setOnClickListener {
            viewModel.dispatch(ActionSettings.RequestSleepModeTime(this))
        }
        findViewById<Button>(R.id.permissionsButton).setOnClickListener {
            viewModel.dispatch(ActionSettings.RequestPermissions(this))
        }
    }

    override fun updateUi(state: UiState) {
        when (state) {
            UISettings.Started -> later {
                viewModel.dispatch(ActionSettings.RequestSessionInfo)
                viewModel.dispatch(ActionSettings.RequestReaderInfo)
            }
            UISettings.ShowSessionLoader -> {
                findViewById<ClipSDKCircularProgressView>(R.id.sessionLoader).show()
                findViewById<Button>(R.id.sessionButton).hide()
            }
            is UISettings.ShowActiveSession -> showSession(state.user.email, R.string.clip_sdk_logout, state.logoutEnabled) {
                viewModel.dispatch(ActionSettings.TryMakeLogout)
            }
            is UISettings.ShowInactiveSession -> showSession(getString(R.string.clip_sdk_no_session), R.string.clip_sdk_login, state.loginEnabled) {
                viewModel.dispatch(ActionSettings.RequestLoginSession(this))
            }
            UISettings.ShowConfirmationLogout -> ClipSDKDialog.Builder(this)
                .setTitle(R.string.clip_sdk_logout)
                .setContent(R.string.clip_sdk_logout_question)
                .positiveText(R.string.clip_sdk_yes)
                .negativeText(R.string.clip_sdk_no)
                .onPositiveClick {
                    it.dismiss()
                    viewModel.dispatch(ActionSettings.DoLogout)
                }
                .onNegativeClick { it.dismiss() }
                .show()
            UISettings.ShowLogoutError -> {
                ClipSDKDialog.Builder(this)
                    .setTitle(R.string.clip_sdk_error)
                    .setContent(R.string.clip_sdk_logout_error)
                    .positiveText(R.string.clip_sdk_ok)
                    .onPositiveClick { it.dismiss() }
                    .show()
                later { viewModel.dispatch(ActionSettings.RequestSessionInfo) }
            }
            UISettings.ExpandConnectionView -> bottomSheet.showAndExpand()
            UISettings.HideConnectionView -> bottomSheet.dismiss()
            UISettings.SearchingDevices -> bottomSheet.onSearchingDevices()
            UISettings.ConnectingToDevice -> bottomSheet.onConnectingDevice()
            is UISettings.ScanFinished -> bottomSheet.onDevicesFound(state.foundDevices)
            is UISettings.DeviceConnected -> {
                showReader(connected = true, info = null)
                bottomSheet.onDeviceConnected(state.battery)
            }
            is UISettings.ShowReaderInfo -> showReader(connected = true, info = state.readerInfo)
            UISettings.NoBluetoothAvailable -> {
                showReader(connected = false, info = null)
                findViewById<TextView>(R.id.readerStatus).setText(R.string.clip_sdk_bluetooth_unavailable)
                findViewById<Button>(R.id.connectReaderButton).hide()
            }
            UISettings.MissingPermissions -> {
                findViewById<Button>(R.id.permissionsButton).show()
                viewModel.dispatch(ActionSettings.RequestPermissions(this))
            }
            UISettings.PermissionsGranted -> {
                findViewById<Button>(R.id.permissionsButton).hide()
                later { viewModel.dispatch(ActionSettings.TryToConnectReader(this)) }
            }
            UISettings.DeviceConnectionLost -> {
                showReader(connected = false, info = null)
                if (bottomSheet.isShowing()) {
                    bottomSheet.onConnectionLost()
                }
            }
            is UISettings.FailedToConnectDevice -> bottomSheet.onConnectionFailed()
            is UISettings.ShowErrorDialog -> ErrorDialogs.showDialogForError(this, state.error, null, this)
            is UISettings.ShowSleepModeList -> {
                var dialog: ClipSDKDialog? = null
                dialog = ClipSDKDialog.Builder(this)
                    .setItemList(state.intervals) { position, _ ->
                        dialog?.dismiss()
                        viewModel.dispatch(ActionSettings.ChangeSleepModeTime(position))
                    }
                    .cancelable(true)
                    .show()
            }
        }
    }

    /**
     * Dispatches after the state being shown: states consumed while one is delivered would replace
     * each other before this screen sees them.
     */
    private fun later(dispatch: () -> Unit) {
        window.decorView.post(dispatch)
    }

    private fun showSession(user: String, action: Int, actionEnabled: Boolean, onAction: () -> Unit) {
        findViewById<ClipSDKCircularProgressView>(R.id.sessionLoader).hide()
        findViewById<TextView>(R.id.sessionUser).text = user
        findViewById<Button>(R.id.sessionButton).apply {
            setText(action)
            visibility = if (actionEnabled) View.VISIBLE else View.GONE
            setOnClickListener { onAction() }
        }
    }

    private fun showReader(connected: Boolean, info: ReaderInfo?) {
        findViewById<TextView>(R.id.readerStatus).setText(
            if (connected) R.string.clip_sdk_reader_connected else R.string.clip_sdk_reader_not_connected
        )
        findViewById<Button>(R.id.connectReaderButton).visibility = if (connected) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.disconnectReaderButton).visibility = if (connected) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.readerInfo).apply {
            visibility = if (info != null) View.VISIBLE else View.GONE
            text = info?.let {
                getString(
                    R.string.clip_sdk_reader_info, it.serialNumber, it.firmware, it.battery.percentageString(),
                    if (it.isCharging) getString(R.string.clip_sdk_reader_charging) else ""
                )
            }
        }
        findViewById<Button>(R.id.sleepModeButton).apply {
            visibility = if (info?.sleepModeTime != null) View.VISIBLE else View.GONE
            text = info?.sleepModeTime?.let {
                getString(
                    R.string.clip_sdk_sleep_mode,
                    if (it == 0) getString(R.string.clip_sdk_sleep_never) else getString(R.string.clip_sdk_sleep_minutes, it)
                )
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        viewModel.dispatch(ActionSettings.HandleOnPermissionResult(requestCode, grantResults.toList()))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.dispatch(ActionSettings.ValidateRequestSessionIntent(requestCode, resultCode, data))
    }

    override fun onDestroy() {
        viewModel.dispatch(ActionSettings.OnDestroy(this))
        super.onDestroy()
    }

    /** The error dialogs close themselves; nothing more to undo here. */
    override fun back() = Unit
}
