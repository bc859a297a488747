/*
 * Builds the Bluetooth reader help screen. The try-again button asks the listener to scan for
 * readers. A contact panel built with the same listener is embedded in a container and made
 * visible. On a tablet in landscape, its options start expanded.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.help

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import com.ixvavex.common_ui.extensions.isTablet
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.views.custom.readerconnection.customerhappiness.ClipSDKContactCustomerHappinessView
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener
import kotlinx.android.synthetic.main.clip_sdk_view_bluetooth_reader_help.view.*

class ClipSDKBluetoothReaderHelpView(context: Context, readerConnectionActionListener: ClipSDKReaderConnectionActionListener?) {
    val view: View by lazy {
        LayoutInflater.from(context)
                .inflate(R.layout.clip_sdk_view_bluetooth_reader_help, null, false)
    }

    // The panel is lazy, but init reads it straight away, so it is created during construction.
    private val contactCustomerHappinessView: ClipSDKContactCustomerHappinessView by lazy {
        ClipSDKContactCustomerHappinessView(context, readerConnectionActionListener)
    }

    init {
        view.bluetoothReaderHelpTryAgain.setOnClickListener {
            readerConnectionActionListener?.onScanReaders()
        }
        view.contactCustomerHappinessContainer.addView(contactCustomerHappinessView.view)
        // This undoes the hide() call made in the panel's own init.
        contactCustomerHappinessView.view.visibility = View.VISIBLE
        // Orientation is checked once at construction. After a later rotation, the panel's
        // expanded state changes only if this view is built again.
        if (context.isTablet() && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contactCustomerHappinessView.toggleOptions()
        }
    }
}
