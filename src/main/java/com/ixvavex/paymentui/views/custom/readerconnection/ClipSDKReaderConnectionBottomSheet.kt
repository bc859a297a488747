/*
 * Hosts a Material bottom sheet that shows card reader connection status and moves it through the
 * hidden, collapsed and expanded states. XML attributes read during construction set the initial
 * state, whether the user may hide the sheet, and whether warnings may pop it open. startWatch
 * then stores the action listener, wires the header controls and applies that initial state. After
 * that, the connector callbacks update the header text, icons and battery row, forward each event
 * to ClipSDKReaderConnectionView and flip isConnected. The sheet may hide only while isDismissible
 * or isConnected is true, and the dim background follows the sheet's slide offset.
 */
package com.ixvavex.paymentui.views.custom.readerconnection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixvavex.common.extensions.bgThread
import com.ixvavex.common.extensions.percentageString
import com.ixvavex.common.extensions.uiThread
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.setAnimatedAlpha
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKBottomSheetConnector
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener
import com.ixvavex.terminal.reader.ReaderConnectionStatus
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ClickableViewAccessibility")
class ClipSDKReaderConnectionBottomSheet
@JvmOverloads
constructor(
    context: Context,
    private val attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ClipSDKBottomSheetConnector {

    // Because inflate is called with attachToRoot true, it returns the root passed in, so this is
    // the FrameLayout itself. Lookups through it and through findViewById reach the same views.
    private val statusInfoView: ViewGroup by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.clip_sdk_view_reader_status_info, this, true) as ViewGroup
    }

    // The lazy delegate captures readerConnectionActionListener on first access. startWatch
    // assigns the listener before setUpViews first touches this view, so that order must be kept.
    private val readerConnectionView: ClipSDKReaderConnectionView by lazy {
        ClipSDKReaderConnectionView(
            context = context,
            readerConnectionActionListener
        )
    }

    private var isConnected = false

    // Read from XML. EXPANDED and COLLAPSED open the sheet in startWatch, and any other value
    // makes startWatch call dismiss.
    private var initialState: Int = BottomSheetBehavior.STATE_COLLAPSED
    private var isDismissible: Boolean = true
    private var readerConnectionActionListener: ClipSDKReaderConnectionActionListener? = null
    private var showNoReaderWarnings = false

    // Only the two resting visible states count as showing, so HIDDEN, DRAGGING and SETTLING
    // return false.
    internal fun isShowing(): Boolean {
        return (
            behavior.state == BottomSheetBehavior.STATE_COLLAPSED ||
                behavior.state == BottomSheetBehavior.STATE_EXPANDED
            )
    }

    // Each setter combines its new value with the other flag, so the sheet is hideable while
    // either flag is true.
    private fun setDismissible(value: Boolean) {
        behavior.isHideable = value || isConnected
        isDismissible = value
    }

    private fun setConnected(value: Boolean) {
        behavior.isHideable = value || isDismissible
        isConnected = value
    }

    // Reading the lazy statusInfoView here inflates the layout. The init block uses behavior, so
    // it must stay below this declaration.
    internal val behavior = BottomSheetBehavior.from<View>(
        statusInfoView.findViewById(R.id.readerStatusInfoBottomSheet)
    )

    init {
        addBottomSheetCallback()
        setUpAttrs()
    }

    // Must be called once the view exists and before connector events are expected. Calling it
    // twice would add the connection view to infoContainer a second time.
    fun startWatch(readerConnectionActionListener: ClipSDKReaderConnectionActionListener) {
        this.readerConnectionActionListener = readerConnectionActionListener

        setUpViews()
        when (initialState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                showAndExpand()
                // Dims the full-screen background to 128 of 255, about half opacity.
                background.setAnimatedAlpha(FIFTY_PERCENT_ALPHA)
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                show()
                background.setAnimatedAlpha(FIFTY_PERCENT_ALPHA)
            }
            else -> {
                dismiss()
            }
        }
        updateActionStatus()
    }

    // Defaults when an attribute is absent: dismissible true, warnings false, state COLLAPSED. Any
    // read failure is rethrown as IllegalAccessError, and the finally block recycles the
    // TypedArray on both paths.
    private fun setUpAttrs() {
        attrs?.let {
            val typedArray =
                context.theme.obtainStyledAttributes(
                    it,
                    R.styleable.ClipSdkBottomSheet,
                    0,
                    0
                )
            try {
                this.setDismissible(
                    typedArray.getBoolean(
                        R.styleable.ClipSdkBottomSheet_dismissible,
                        true
                    )
                )

                showNoReaderWarnings = typedArray.getBoolean(
                    R.styleable.ClipSdkBottomSheet_show_warnings,
                    false
                )

                initialState =
                    typedArray.getInt(
                        R.styleable.ClipSdkBottomSheet_state,
                        BottomSheetBehavior.STATE_COLLAPSED
                    )
            } catch (e: Exception) {
                throw IllegalAccessError(e.message)
            } finally {
                typedArray.recycle()
            }
        }
    }

    private fun addBottomSheetCallback() {
        behavior.addBottomSheetCallback(
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    updateActionStatus()
                }

                // slideOffset runs from 0 when collapsed to 1 when expanded, and goes negative
                // while moving toward hidden. For example, 0.5 gives alpha 128 * 0.5 = 64.
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    if (slideOffset > 0) {
                        background.alpha = (FIFTY_PERCENT_ALPHA * slideOffset).toInt()
                    } else {
                        background.alpha = 0
                    }
                }
            }
        )
    }

    // When expanded, the header shows the close icon. When collapsed or hidden, it shows the
    // expand text only while no reader is connected. DRAGGING and SETTLING leave the header
    // unchanged.
    private fun updateActionStatus() {
        when (behavior.state) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                findViewById<ImageView>(R.id.infoHeaderIconAction).show()
                findViewById<TextView>(R.id.infoHeaderTextAction).hide()
            }
            BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                findViewById<ImageView>(R.id.infoHeaderIconAction).visibility = View.GONE
                if (isConnected) {
                    findViewById<TextView>(R.id.infoHeaderTextAction).hide()
                } else {
                    findViewById<TextView>(R.id.infoHeaderTextAction).show()
                }
            }
        }
    }

    private fun setUpViews() {
        behavior.isHideable = isDismissible || isConnected
        behavior.state = initialState
        background.alpha = 0

        // The header height is zero until layout runs, so the peek height is read in a posted task
        // once the header has been measured.
        findViewById<LinearLayout>(R.id.infoHeader).post {
            behavior.peekHeight = statusInfoView.findViewById<LinearLayout>(R.id.infoHeader).height
        }

        findViewById<TextView>(R.id.infoHeaderTextAction).setOnClickListener {
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        findViewById<ImageView>(R.id.infoHeaderIconAction).setOnClickListener {
            // A sheet that can't hide is collapsed instead, which keeps the header visible.
            if (!isDismissible && !isConnected) {
                collapse()
            } else {
                dismiss()
            }
        }

        statusInfoView.findViewById<FrameLayout>(R.id.infoContainer).addView(
            readerConnectionView.view
        )
    }

    // Receives touches that land on this full-screen layer, which includes the dimmed area outside
    // the sheet.
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A hidden sheet consumes nothing, so touches pass through to the views underneath.
        if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) return false
        // When the sheet can't be hidden, a tap on the expanded sheet collapses it and is
        // consumed. Otherwise the touch is ignored.
        if (!isDismissible && !isConnected) {
            return if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                true
            } else {
                false
            }
        }
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                val sheet = findViewById<LinearLayout>(R.id.readerStatusInfoBottomSheet)
                // Bounds are in screen coordinates, so they are compared with the raw screen
                // position of the tap.
                val sheetLocation = IntArray(2) { 0 }
                sheet.getLocationOnScreen(sheetLocation)
                val sheetRect = Rect(
                    sheetLocation[0],
                    sheetLocation[1],
                    sheetLocation[0] + sheet.width,
                    sheetLocation[1] + sheet.height
                )
                // A tap outside the sheet's bounds dismisses it and consumes the event. A tap
                // inside returns false so the sheet's own children can handle it.
                val tappedInside = sheetRect.contains(event.rawX.toInt(), event.rawY.toInt())
                return if (tappedInside) {
                    false
                } else {
                    dismiss()
                    true
                }
            }
        }
        return false
    }

    // Always expands first, then maps the stored status. Connected reports its battery level;
    // failures, lost connections and the no-reader cases report (false, 0.0). Searching and
    // Connecting update the UI directly without calling status, and any other status does nothing.
    override fun handleLastConnectionStatus(
        readerStatus: ReaderConnectionStatus?,
        status: (connected: Boolean, battery: Double) -> Unit
    ) {
        showAndExpand()
        when (readerStatus) {
            is ReaderConnectionStatus.Connected -> {
                status.invoke(true, readerStatus.battery)
            }
            is ReaderConnectionStatus.ConnectionFailed -> {
                status.invoke(false, 0.0)
            }
            is ReaderConnectionStatus.ConnectionLost -> {
                status.invoke(false, 0.0)
            }
            ReaderConnectionStatus.NoDevicesFound -> {
                status.invoke(false, 0.0)
            }
            ReaderConnectionStatus.Searching -> {
                onSearchingDevices()
            }
            ReaderConnectionStatus.NoReader -> {
                status.invoke(false, 0.0)
            }
            is ReaderConnectionStatus.MultipleReaders -> {
                status.invoke(false, 0.0)
            }
            is ReaderConnectionStatus.Connecting -> {
                onConnectingDevice()
            }
            else -> {}
        }
    }

    override fun enablingBluetooth() {
        onSearchingDevices()
    }

    override fun onNoReaderFound() {
        findViewById<ImageView>(R.id.ivReaderDisconnected).show()
        val mssgError = context.getString(R.string.clip_sdk_reader_not_connected)
        updateHeaderText(mssgError)
        readerConnectionView.onError(R.string.clip_sdk_reader_not_connected)
    }

    override fun onSearchingDevices() {
        findViewById<ImageView>(R.id.ivReaderDisconnected).hide()
        val mssg = context.getString(R.string.clip_sdk_setup_reader)
        updateHeaderText(mssg)
        readerConnectionView.onSearchingDevices()
    }

    // With an empty list, only the error is shown and visibility is left unchanged. A non-empty
    // list expands the sheet when warnings are enabled.
    override fun onDevicesFound(devices: List<BluetoothDevice>) {
        findViewById<ImageView>(R.id.ivReaderDisconnected).hide()
        val mssg = context.getString(R.string.clip_sdk_setup_reader)
        updateHeaderText(mssg)
        if (devices.isNotEmpty()) {
            readerConnectionView.onDevicesFound(devices)
            if (showNoReaderWarnings) {
                showAndExpand()
            } else {
                showIfNotShowing()
            }
        } else {
            readerConnectionView.onError(R.string.clip_sdk_no_devices_found)
        }
    }

    override fun onConnectingDevice() {
        findViewById<ImageView>(R.id.ivReaderDisconnected).hide()
        val mssg = context.getString(R.string.clip_sdk_setup_reader)
        updateHeaderText(mssg)
        findViewById<LinearLayout>(R.id.batteryStatusInfo).hide()
        showIfNotShowing()
        // The connected flag is cleared before updateActionStatus so the header reflects the
        // disconnected state.
        setConnected(false)
        updateActionStatus()
        readerConnectionView.onConnectingToDevice()
    }

    override fun onDeviceConnected(battery: Double) {
        findViewById<ImageView>(R.id.ivReaderDisconnected).hide()
        val message = context.getString(R.string.clip_sdk_reader_connected_successfully)
        updateHeaderText(message)

        findViewById<LinearLayout>(R.id.batteryStatusInfo).show()
        // Thresholds are fractions: below 0.2 is empty, 0.2 up to below 0.8 is half, and 0.8 or
        // more is full. For example, 0.5 shows the half icon.
        findViewById<ImageView>(R.id.batteryImage)
            .setImageResource(
                when {
                    battery < 0.2 -> R.drawable.ic_clip_sdk_battery_empty
                    battery < 0.8 -> R.drawable.ic_clip_sdk_battery_half
                    else -> R.drawable.ic_clip_sdk_battery_full
                }
            )

        findViewById<TextView>(R.id.batteryLevelText).text = battery.percentageString()

        // The close runs three seconds later. By then setConnected(true) below has run, so dismiss
        // hides the sheet even when it is not dismissible.
        if (isShowing()) {
            delayedClose()
        }

        // Connecting makes the sheet hideable regardless of the dismissible attribute.
        setConnected(true)
        updateActionStatus()
        readerConnectionView.onDeviceConnected()
    }

    override fun onConnectionLost() {
        findViewById<ImageView>(R.id.ivReaderDisconnected).show()
        val message = context.getString(R.string.clip_sdk_reader_not_connected)
        updateHeaderText(message)

        findViewById<LinearLayout>(R.id.batteryStatusInfo).hide()

        // Pops the sheet back up only if warnings are enabled and it is not already visible.
        showIfNotShowing()

        setConnected(false)
        updateActionStatus()
        readerConnectionView.onError(R.string.clip_sdk_connection_lost)
    }

    override fun onConnectionFailed() {
        findViewById<ImageView>(R.id.ivReaderDisconnected).show()
        val message = context.getString(R.string.clip_sdk_reader_not_connected)
        updateHeaderText(message)
        findViewById<LinearLayout>(R.id.batteryStatusInfo).hide()
        showIfNotShowing()

        setConnected(false)
        updateActionStatus()
        readerConnectionView.onError(R.string.clip_sdk_connection_failed)
    }

    private fun updateHeaderText(title: String) {
        statusInfoView.findViewById<TextView>(R.id.infoHeaderTitle).text = title
    }

    fun dismiss() {
        // Mirrors the hideable rule. When neither flag is set, this does nothing, because
        // BottomSheetBehavior can't enter HIDDEN while isHideable is false.
        if (isDismissible || isConnected) {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    fun show() {
        // This uses isDismissible alone, so a connected but non-dismissible sheet loses
        // hideability until the next setConnected call.
        behavior.isHideable = isDismissible
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun collapse() {
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun showIfNotShowing() {
        // The check on showNoReaderWarnings means status changes never open a sheet the user did
        // not ask to see unless warnings are enabled.
        if ((!isShowing() && showNoReaderWarnings)) {
            show()
        }
    }

    private fun delayedClose() {
        if (isShowing()) {
            // The wait runs on bgThread and dismiss runs back on uiThread. Each call starts a new
            // CoroutineScope that nothing else holds or cancels.
            CoroutineScope(uiThread).launch {
                withContext(bgThread) {
                    delay(DELAY_DISMISS)
                }
                dismiss()
            }
        } else {
            dismiss()
        }
    }

    // The sheet is collapsed first, then expanded 400 ms later, so the expansion animates from the
    // peek height rather than jumping straight from hidden.
    fun showAndExpand() {
        CoroutineScope(uiThread).launch {
            if (!isShowing()) {
                show()
            }
            withContext(bgThread) {
                delay(DELAY_EXPAND)
            }
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        /**
         * Delays are in milliseconds. FIFTY_PERCENT_ALPHA is 128 out of the 0–255 alpha range.
         */
        private const val DELAY_DISMISS = 3000L
        private const val DELAY_EXPAND = 400L
        private const val FIFTY_PERCENT_ALPHA = 128
    }
}
