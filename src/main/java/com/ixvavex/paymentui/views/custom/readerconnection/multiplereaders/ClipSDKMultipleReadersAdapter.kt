/*
 * Shows each Bluetooth device from the given list as a row whose connect button passes that device
 * to the onReaderSelected callback. onCreateViewHolder inflates a row and gives its holder the
 * shared callback, and onBindViewHolder binds the device at the row's position, so the list order
 * sets the row order.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.multiplereaders

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvavex.paymentui.R

class ClipSDKMultipleReadersAdapter(
    private val items: List<BluetoothDevice>,
    private val onReaderSelected: (BluetoothDevice) -> Unit,
) : RecyclerView.Adapter<ClipSDKMultipleReadersAdapter.MultipleReadersViewHolder>() {

    class MultipleReadersViewHolder(
        view: View,
        private val onReaderSelected: (BluetoothDevice) -> Unit,
    ) :
        RecyclerView.ViewHolder(view) {

        /**
         * A null device name shows as empty text, and a name of 10 or fewer characters is shown
         * whole.
         */
        fun bind(reader: BluetoothDevice) {
            // Only the last 10 characters of the reader name are shown
            itemView.findViewById<TextView>(R.id.itemReaderName).text = reader.name.orEmpty().takeLast(10)
            // The listener is set again on every bind, so a recycled row reports the device it now
            // shows.
            itemView.findViewById<Button>(R.id.itemReaderConnect).setOnClickListener {
                onReaderSelected(reader)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultipleReadersViewHolder =
        MultipleReadersViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.clip_sdk_item_reader,
                parent,
                false
            ),
            onReaderSelected
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MultipleReadersViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
