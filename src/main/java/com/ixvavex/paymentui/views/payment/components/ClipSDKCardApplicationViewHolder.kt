/*
 * Holds one card application row. It shows the row's name and passes taps to the optional listener
 * with the position the row was bound at.
 */
package com.ixvavex.paymentui.views.payment.components

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixvavex.paymentui.R

class ClipSDKCardApplicationViewHolder(
    itemView: View,
    val clickListener: ClipSDKCardApplicationItemClickListener?
) : RecyclerView.ViewHolder(itemView) {

    var index: Int? = null

    /**
     * Each bind replaces the previous click handler, so a recycled row reports its newest position
     * rather than an old one.
     */
    fun bind(application: String, index: Int) {
        this.index = index
        itemView.findViewById<TextView>(R.id.cardApplicationTextView).text = application
        itemView.setOnClickListener {
            // Only reports a click once an index has been bound; reports the bound position
            this.index?.let {
                clickListener?.itemClicked(index)
            }
        }
    }
}
