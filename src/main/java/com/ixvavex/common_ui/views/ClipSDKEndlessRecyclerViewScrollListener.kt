/*
 * Triggers paging in a RecyclerView. On each scroll it compares the last visible position with the
 * item count, and calls onLoadMore once when that position plus visibleThreshold exceeds the
 * count. The loading flag blocks further calls until the adapter's count grows past the count
 * recorded earlier. A shrinking count resets that record.
 */
package com.ixvavex.common_ui.views

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class ClipSDKEndlessRecyclerViewScrollListener(val layoutManager: RecyclerView.LayoutManager?, var visibleThreshold: Int = 5) : RecyclerView.OnScrollListener() {


    private var loading: Boolean = true
    private var previousTotalItemCount: Int = 0

    init {
        // For grids the threshold counts rows rather than items, so 5 with 3 spans becomes 15.
        if (layoutManager is GridLayoutManager) {
            visibleThreshold *= layoutManager.spanCount
            // change the threshold depending on grid columns
        } else if (layoutManager is StaggeredGridLayoutManager) {
            visibleThreshold *= layoutManager.spanCount
            // change the threshold depending on grid columns
        }
    }

    /**
     * Returns the largest position among the per-span results; an empty array gives 0.
     */
    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager?.itemCount ?: 0
        var lastVisibleItemPosition = 0

        if (layoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions)
        } else if (layoutManager is LinearLayoutManager) {
            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        } else if (layoutManager is GridLayoutManager) {
            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        }

        // A smaller count means the data was replaced; with zero items, loading stays true until
        // new items arrive and raise the count.
        if (totalItemCount < previousTotalItemCount) {
            this.previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                this.loading = true
            }
        }

        // The first growth in count after a load marks that load as finished and records the new
        // total.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // Example: with threshold 5 and 40 items, a last visible position of 36 gives 41 > 40, so
        // onLoadMore(40) runs and loading blocks repeats until the count passes 40.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            onLoadMore(totalItemCount)
            loading = true
        }
    }

    abstract fun onLoadMore(totalItemsCount: Int)
}
