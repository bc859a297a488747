/*
 * Shows detected Bluetooth readers in a lazily inflated panel and forwards taps to an optional
 * listener. showDevices hides the status area, shows the list with a new adapter for the given
 * devices, and wires the missing-reader button to a rescan; with a null listener, taps do nothing.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.multiplereaders

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener

class ClipSDKMultipleReadersView(
    private val context: Context,
    private val readerConnectionActionListener: ClipSDKReaderConnectionActionListener?,
) {
    /**
     * Inflated with no parent on first access, so the caller must attach it.
     */
    val view: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.clip_sdk_view_multiple_readers_detected, null, false)
    }

    fun showDevices(devices: List<BluetoothDevice>) {
        // The title shows only for two or more devices; one device or an empty list hides it.
        if (devices.size > 1) {
            view.findViewById<TextView>(R.id.selectReaderMultipleReaderTitle).show()
        } else {
            view.findViewById<TextView>(R.id.selectReaderMultipleReaderTitle).hide()
        }
        with(view) {
            findViewById<LinearLayout>(R.id.multipleReaderContainer).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.multipleReaderStatusContainer).visibility = View.GONE
            findViewById<RecyclerView>(R.id.detectedReaders).apply {
                layoutManager = LinearLayoutManager(context)
                // Each call builds a new adapter, so the rows match the latest list passed in.
                adapter = ClipSDKMultipleReadersAdapter(devices) { device ->
                    readerConnectionActionListener?.onConnectToReader(device)
                }
            }
            findViewById<Button>(R.id.btnReaderDoesNotAppear).setOnClickListener {
                readerConnectionActionListener?.onScanReaders()
            }
        }
    }
}
