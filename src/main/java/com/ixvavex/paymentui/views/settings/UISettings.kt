/*
 * Defines the closed set of states that the settings view can be in. These states cover login and
 * logout of the session, Bluetooth reader scanning and connection, permissions, errors and reader
 * details. States that carry no data are singleton objects. States that carry data are data
 * classes, which compare equal when their field values match.
 */
package com.ixvavex.paymentui.views.settings

import android.bluetooth.BluetoothDevice
import com.ixvavex.authentication.domain.User
import com.ixvavex.common.StatusCode
import com.ixvavex.common_ui.arch.UiState
import com.ixvavex.terminal.models.ReaderInfo

/**
 * Because the class is sealed, all of its subtypes are declared here, so a when over a UISettings
 * value can be exhaustive without an else branch.
 */
sealed class UISettings: UiState {
    object Started: UISettings()
    object ExpandConnectionView: UISettings()
    object HideConnectionView: UISettings()
    data class ShowActiveSession(val user: User, val logoutEnabled: Boolean): UISettings()
    data class ShowInactiveSession(val loginEnabled: Boolean): UISettings()
    object ShowSessionLoader: UISettings()
    object SearchingDevices: UISettings()
    object ConnectingToDevice: UISettings()
    data class ScanFinished (val foundDevices: List<BluetoothDevice>): UISettings()
    data class DeviceConnected (val battery: Double): UISettings()
    object NoBluetoothAvailable: UISettings()
    object MissingPermissions: UISettings()
    object DeviceConnectionLost: UISettings()
    data class FailedToConnectDevice(var attempts: Int): UISettings()
    object PermissionsGranted: UISettings()
    data class ShowErrorDialog (val error: StatusCode.Transaction): UISettings()
    data class ShowReaderInfo(val readerInfo: ReaderInfo): UISettings()
    object ShowConfirmationLogout: UISettings()
    object ShowLogoutError: UISettings()
    data class ShowSleepModeList(val intervals: List<String>): UISettings()
}
