package com.ixvavex.paymentui.views.custom.readerconnection.connectionstatus

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.views.custom.readerconnection.customerhappiness.ClipSDKContactCustomerHappinessView
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener

/**
 *  Set up the layout constructor. Uses the LayoutInflater to make a view object from their layouts
 */
class ClipSDKBluetoothConnectionStatusView(
    context: Context,
    readerConnectionActionListener: ClipSDKReaderConnectionActionListener?
) {
    /**
     * Inflated without a parent; the reader connection view attaches it to its container.
     */
    val view: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.clip_sdk_view_reader_connection_update, null, false)
    }

    private val contactCustomerHappinessView by lazy {
        ClipSDKContactCustomerHappinessView(context, readerConnectionActionListener)
    }

    private val icon by lazy {
        view.findViewById<ImageView>(R.id.readerConnectionUpdateIcon)
    }

    private val title by lazy {
        view.findViewById<TextView>(R.id.readerConnectionUpdateText)
    }

    /**
     * The contact view is added to its container once here; the state methods only show or hide
     * that container.
     */
    init {
        view.findViewById<FrameLayout>(R.id.contactCustomerHappinessContainer)
            .addView(contactCustomerHappinessView.view)
        // The retry button starts hidden and is shown only by onError.
        view.findViewById<AppCompatButton>(R.id.btnTryAgain).hide()
        view.findViewById<AppCompatButton>(R.id.btnTryAgain)
            .setOnClickListener {
                // Retry starts a new reader scan; with a null listener the tap does nothing.
                readerConnectionActionListener?.onScanReaders()
            }
    }

    /**
     *  Shows the progress indicator and hides the reader connection indicator.
     *  This function is called when a search of reader connection is started.
     */
    fun onSearchingDevices() {
        view.findViewById<AppCompatButton>(R.id.btnTryAgain).hide()
        // The progress and result containers are toggled together so only one of them is visible
        // at a time.
        view.findViewById<LinearLayout>(R.id.readerConnectionProgress).show()
        view.findViewById<LinearLayout>(R.id.readerConnectionContainer).hide()
        // Progress text is set every time because searching and connecting share the same progress
        // layout.
        view.findViewById<LinearLayout>(R.id.readerConnectionProgress)
            .findViewById<TextView>(R.id.progressText).text =
            view.context.getString(R.string.clip_sdk_searching_for_device)
        view.findViewById<FrameLayout>(R.id.contactCustomerHappinessContainer)
            .hide()
    }

    /**
     *  Shows the connecting indicator and hides the reader connection indicator.
     *  This function is called when the devices are meant to be connecting after a search process.
     */
    fun onConnectingToDevice() {
        view.findViewById<AppCompatButton>(R.id.btnTryAgain).hide()
        view.findViewById<LinearLayout>(R.id.readerConnectionProgress).show()
        view.findViewById<LinearLayout>(R.id.readerConnectionContainer).hide()
        view.findViewById<LinearLayout>(R.id.readerConnectionProgress)
            .findViewById<TextView>(R.id.progressText).text =
            view.context.getString(R.string.clip_sdk_connecting_to_device)
        view.findViewById<FrameLayout>(R.id.contactCustomerHappinessContainer)
            .hide()
    }

    /**
     *  Shows the success indicator and hides the progress indicator.
     *  This function is called when a reader has already been connected.
     */
    fun onDeviceConnected() {
        view.findViewById<AppCompatButton>(R.id.btnTryAgain).hide()
        view.findViewById<LinearLayout>(R.id.readerConnectionProgress).hide()
        view.findViewById<LinearLayout>(R.id.readerConnectionContainer).show()
        // title and icon belong to the result container, so they are updated only by the connected
        // and error states.
        title.text = view.context.getString(R.string.clip_sdk_connected)
        icon.setImageResource(R.drawable.ic_clip_sdk_success_alert)
        view.findViewById<FrameLayout>(R.id.contactCustomerHappinessContainer)
            .hide()
    }

    /**
     *  Shows the error indicator and hides the progress indicator.
     *  Also shows the retry button and the contact customer happiness view.
     *  @param message as a message
     */
    fun onError(message: Int) {
        view.findViewById<AppCompatButton>(R.id.btnTryAgain).show()
        view.findViewById<LinearLayout>(R.id.readerConnectionProgress).hide()
        view.findViewById<LinearLayout>(R.id.readerConnectionContainer).show()
        // message is a string resource id, resolved through the view's context.
        title.text = view.context.getString(message)
        icon.setImageResource(R.drawable.ic_clip_sdk_fail_alert)
        // The contact option appears only on error and is hidden again by every other state.
        view.findViewById<FrameLayout>(R.id.contactCustomerHappinessContainer)
            .show()
        contactCustomerHappinessView.view.show()
    }

}
