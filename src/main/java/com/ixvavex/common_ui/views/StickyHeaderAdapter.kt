package com.ixvavex.common_ui.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class StickyHeaderAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>(), StickyHeaders {

    private var oldPosition: Int = -1
    private var headerPosition: Int = -1
    // This value is set to avoid inflate the same header again when the position is the same as the previous one.
    private var oldHeaderPosition = -1
    private var headerView : View? = null

    /**
     * Inflate header only when it has not been inflated yet or if a new header needs to take its place.
     * If not, simply rebind it.
     *
     * @param parent recycler view
     * @param layoutPos position of the scrolling recycler view
     * @return a view to inflate the call to [bindStickyHeaderViewHolder]
     */
    override fun inflateHeaderView(parent: ViewGroup, layoutPos: Int): View? {
        // Updates headerPosition and returns -1 when no header precedes layoutPos.
        if (this.getHeaderPosition(layoutPos) < 0) { // don't draw because there's not a first header
            return null
        }
        val headerPosition = this.headerPosition
        // Same header as the last frame: the inflated view is reused and only rebound.
        if (headerPosition == oldHeaderPosition) { // looks up for the current header
            bindStickyHeaderViewHolder(headerView, headerPosition)
            return headerView
        }
        // attachToRoot false gives layout params from the parent without adding the view to it.
        headerView = LayoutInflater.from(parent.context).inflate(getStickyHeaderLayoutId(), parent, false)
        bindStickyHeaderViewHolder(headerView, this.headerPosition)
        oldHeaderPosition = this.headerPosition
        return headerView
    }

    /**
     * This method finds the position of the last header shown in the screen or `-1` if there's not a header.
     *
     * @param position since the position of views in recycler view is not equal to data positions,
     * you should use position of `RecyclerView.ViewHolder`
     * @return the proper position of the last header, or `-1` if there is not a header
     */
    override fun getHeaderPosition(position: Int): Int {
        val oldPosition = this.oldPosition
        when {
            // Scrolling forward past both stored positions only scans back to the last position.
            // With headers at 0 and 10, moving from 8 to 12 scans 12..8 and finds 10.
            position > oldPosition && position > headerPosition -> for (i in position downTo maxOf(oldPosition, 0)) {
                if (getItemViewType(i) == getHeaderViewTypeId()) {
                    headerPosition = i
                    break
                }
            }
            // Scrolling above the current header scans back to 0. Finding none returns -1 without
            // updating the stored positions. When neither branch applies, the header is unchanged.
            position < headerPosition -> for (i in position downTo 0) {
                if (getItemViewType(i) == getHeaderViewTypeId()) {
                    headerPosition = i
                    break
                }
                if (i == 0) {
                    return -1
                }
            }
        }
        this.oldPosition = position
        return headerPosition
    }

    override fun isHeader(position: Int) = getItemViewType(position) == getHeaderViewTypeId()

    /**
     * This method gives you a header view to bind your data
     *
     * @param headerView Header view to bind
     * @param headerPosition Position of the current Header to draw
     */
    abstract fun bindStickyHeaderViewHolder(headerView: View?, headerPosition: Int)

    /**
     * Component of the recycler view item id type that will represent this clip as header
     * @return [Int] to match de getItem type of Item Type define in the Adapter.
     * It means, if you have 3 types of Items with a type like, `case 0: headerView, case 1:transaction1View, case 2:transactionView2`
     * the return here should be `0` when you want this view will be a header.
     */
    abstract fun getHeaderViewTypeId(): Int

    /**
     * Method to retrieve the resource id for you header layout
     */
    abstract fun getStickyHeaderLayoutId(): Int
}
