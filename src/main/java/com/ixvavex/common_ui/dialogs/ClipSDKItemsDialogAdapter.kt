package com.ixvavex.common_ui.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvavex.common_ui.R

/**
 * The rows of a list dialog; a click gives the row's position and view.
 */
class ClipSDKItemsDialogAdapter(
    private val items: List<String>,
    private val onItemClick: (position: Int, view: View) -> Unit,
) : RecyclerView.Adapter<ClipSDKItemsDialogAdapter.ItemViewHolder>() {

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.textItemDialog)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.clip_sdk_item_list, parent, false)
    )

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.text.text = items[position]
        holder.itemView.setOnClickListener { onItemClick(holder.adapterPosition, it) }
    }

    override fun getItemCount() = items.size
}
