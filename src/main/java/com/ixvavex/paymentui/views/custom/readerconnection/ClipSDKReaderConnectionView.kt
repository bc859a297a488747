package com.ixvavex.paymentui.views.custom.readerconnection

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.views.custom.readerconnection.connectionstatus.ClipSDKBluetoothConnectionStatusView
import com.ixvavex.paymentui.views.custom.readerconnection.help.ClipSDKBluetoothReaderHelpView
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKBottomSheetInteractor
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener
import com.ixvavex.paymentui.views.custom.readerconnection.multiplereaders.ClipSDKMultipleReadersView

/**
 *    Layout constructor. Uses the LayoutInflater to make a view object from their layouts
 */
class ClipSDKReaderConnectionView(
    private val context: Context,
    readerConnectionActionListener: ClipSDKReaderConnectionActionListener?
) : ClipSDKBottomSheetInteractor {
    /**
     * True only while the help view is in the container; every connection state except
     * devices-found sets it back to false.
     */
    private var isHelpViewShowing = false
    /**
     * Inflated with no parent and attachToRoot false, so the caller of view must attach it.
     */
    val view: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.clip_sdk_view_reader_connection, null, false)
    }

    private val viewContainer by lazy {
        view.findViewById<FrameLayout>(R.id.readerConnectionContainer)
    }

    /**
     * Status, list and help views are built on first use and then reused, so each keeps its state
     * between switches.
     */
    private val bluetoothReaderConnectionView by lazy {
        ClipSDKBluetoothConnectionStatusView(context, readerConnectionActionListener)
    }

    private val multipleReadersView by lazy {
        ClipSDKMultipleReadersView(context, readerConnectionActionListener)
    }

    private val bluetoothReaderHelpView by lazy {
        ClipSDKBluetoothReaderHelpView(context, readerConnectionActionListener)
    }

    init {
        // Touching view here inflates the layout during construction.
        view.findViewById<ImageView>(R.id.readerConnectionBack).setOnClickListener { handleBack() }
    }

    /**
     *    Shows the help view, unless it is already showing.
     */
    override fun handleBack() {
        // Repeated back taps are ignored while help is showing, so the help view is not re-added
        // and the title is not reset again.
        if (isHelpViewShowing) {
            return
        }
        isHelpViewShowing = true
        toggleBackButton(false)
        updateTittle(R.string.clip_sdk_bluetooth_connection)
        addChildView(bluetoothReaderHelpView.view)
    }

    /**
     *  Shows the searching indicator, toggles the back button off and update title's text.
     */
    override fun onSearchingDevices() {
        isHelpViewShowing = false
        toggleBackButton(false)
        updateTittle(R.string.clip_sdk_bluetooth_connection)
        addChildView(bluetoothReaderConnectionView.view)
        bluetoothReaderConnectionView.onSearchingDevices()
    }

    /**
     *  Shows connecting indicator, toggles the back button off and update title's text.
     */
    override fun onConnectingToDevice() {
        isHelpViewShowing = false
        toggleBackButton(false)
        updateTittle(R.string.clip_sdk_bluetooth_connection)
        addChildView(bluetoothReaderConnectionView.view)
        bluetoothReaderConnectionView.onConnectingToDevice()
    }

    /**
     *  Shows the connected indicator, toggles the back button off, and updates the title's text.
     */
    override fun onDeviceConnected() {
        isHelpViewShowing = false
        toggleBackButton(false)
        updateTittle(R.string.clip_sdk_bluetooth_connection)
        addChildView(bluetoothReaderConnectionView.view)
        bluetoothReaderConnectionView.onDeviceConnected()
    }

    /**
     *  Shows the error state and toggles the back button on.
     *  @param message As an error message
     */
    override fun onError(message: Int) {
        isHelpViewShowing = false
        // Only the error and devices-found states show the back button; searching, connecting,
        // connected and help hide it.
        toggleBackButton(true)
        updateTittle(R.string.clip_sdk_bluetooth_connection)
        addChildView(bluetoothReaderConnectionView.view)
        bluetoothReaderConnectionView.onError(message)
    }

    /**
     *  Shows the list of found readers. The title depends on whether more than
     *  one device was returned after search.
     *  @param devices As the found devices
     */
    override fun onDevicesFound(devices: List<BluetoothDevice>) {
        // Back stays visible here but isHelpViewShowing is not cleared, so if help was showing, a
        // later back tap does nothing until a searching, connecting, connected or error state
        // resets the flag.
        toggleBackButton(true)
        // Two or more devices use the "multiple devices" title; zero or one device uses the
        // "select your reader" title.
        if (devices.size > 1) {
            updateTittle(R.string.clip_sdk_multiple_devices_detected)
        } else {
            updateTittle(R.string.clip_sdk_select_your_reader)
        }
        addChildView(multipleReadersView.view)
        multipleReadersView.showDevices(devices)
    }

    /**
     *  Update the Reader Connection title's with a string
     *  @param message As a text to set the title into.
     */
    private fun updateTittle(message: Int) {
        val header = view.findViewById<TextView>(R.id.readerConnectionHeader)
        header.text = context.getString(message)
    }

    /**
     *  Toggles the visibility of the back button.
     *  @param show As boolean to make the back button visible
     */
    private fun toggleBackButton(show: Boolean) {
        val backButton = view.findViewById<ImageView>(R.id.readerConnectionBack)
        backButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     *  Add a child view from a ViewGroup, this replaces the current child view in the
     *  ViewGroup with a new Child view.
     *  @param child Asa the new child view.
     */
    private fun addChildView(child: View?) {
        // Skips the swap when the requested view is already the first child, so repeated state
        // updates leave it attached and avoid a remove/add of the same view.
        if (viewContainer.getChildAt(0) == child) {
            return
        }
        // A view can have only one parent, so the container is emptied before the new child is
        // added; it holds at most one child.
        viewContainer.removeAllViews()
        viewContainer.addView(child)
    }

}
