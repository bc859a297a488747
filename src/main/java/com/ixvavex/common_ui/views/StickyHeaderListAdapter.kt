/*
 * Adds sticky-header lookup to a ListAdapter, with subclasses supplying the header view type,
 * layout and binding. getHeaderPosition caches the last queried row and the header it found, so
 * scrolling only scans the rows in between. inflateHeaderView refreshes that cache first, then
 * rebinds the cached header view or inflates a new one.
 */
package com.ixvavex.common_ui.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

abstract class StickyHeaderListAdapter<T, V : RecyclerView.ViewHolder>(itemCallback: DiffUtil.ItemCallback<T>) :
    ListAdapter<T, V>(itemCallback), StickyHeaders {

    private var headerPosition = -1
    private var oldPosition = -1
    private var oldHeaderPosition = -1
    private lateinit var headerView: View

    abstract fun getStickyHeaderLayoutId(): Int

    abstract fun bindStickyHeaderViewHolder(headerView: View, headerPosition: Int)

    abstract fun getHeaderViewTypeId(): Int

    /**
     * Moving forward past the cache scans only back to the last queried row. For example, with
     * oldPosition 3, headerPosition 0 and position 7, it checks rows 7 to 3 and keeps 0 if none is
     * a header. Moving before the cached header rescans down to row 0, and returns -1 with both
     * fields unchanged when it finds no header.
     */
    override fun getHeaderPosition(position: Int): Int {
        if (position > oldPosition && position > headerPosition) {
            for (i in position downTo oldPosition) {
                if (getItemViewType(i) == getHeaderViewTypeId()) {
                    this.headerPosition = i
                    break
                }
            }
        } else if (position < headerPosition) {
            for (i in position downTo 0) {
                if (getItemViewType(i) == getHeaderViewTypeId()) {
                    this.headerPosition = i
                    break
                }
                if (i == 0) return -1
            }
        }
        oldPosition = position
        return headerPosition
    }

    override fun inflateHeaderView(parent: ViewGroup, layoutPos: Int): View? {
        getHeaderPosition(layoutPos)
        val headerPosition = this.headerPosition
        if (headerPosition < 0) {
            return null
        } else if (headerPosition == oldHeaderPosition) {
            bindStickyHeaderViewHolder(headerView, headerPosition)
            return headerView
        }
        headerView = LayoutInflater.from(parent.context).inflate(getStickyHeaderLayoutId(), parent, false)
        bindStickyHeaderViewHolder(headerView, this.headerPosition)
        oldHeaderPosition = this.headerPosition
        return headerView
    }

    override fun isHeader(position: Int) = getItemViewType(position) == getHeaderViewTypeId()
}
