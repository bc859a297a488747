/*
 * Lists card application names in a RecyclerView, one row per string. Every row gets the same
 * optional listener, so a tap reports the row's position as an index into the applications list.
 */
package com.ixvavex.paymentui.views.payment.components

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixvavex.paymentui.R

class ClipSDKCardApplicationAdapter(val applications: List<String>,
                                    val clickListener: ClipSDKCardApplicationItemClickListener?)
    : RecyclerView.Adapter<ClipSDKCardApplicationViewHolder>() {

    override fun getItemCount() = applications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClipSDKCardApplicationViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.clip_sdk_item_select_card_application, parent, false).run {
                ClipSDKCardApplicationViewHolder(this, clickListener)
            }
    }

    override fun onBindViewHolder(holder: ClipSDKCardApplicationViewHolder, position: Int) {
        holder.bind(applications[position], position)
    }
}
