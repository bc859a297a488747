package com.ixvavex.common_ui.views

import android.graphics.Canvas
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Item decoration generico para el manejo de headers de clips tipo Sticky
 */
class RecyclerViewStickyHeaderItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * Drawing in onDrawOver puts the header above the items.
     */
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        val adapter = parent.adapter
        if(adapter !is StickyHeaders){
            Log.e("NoStickyHeaders",
                    "You are not inheriting StickyHeaderAdapter abstract class in your recycler view adapter",
                    Throwable("No inheritance from StickyHeaderAdapter"))
            return
        }
        val layoutManager = parent.layoutManager
        if (layoutManager !is LinearLayoutManager) {
            //TODO check for StaggeredGridLayoutManager
            Log.e("NoStickyHeaders", "Other LayoutManagers not supported yet",
                    Throwable("Wrong LayoutManager"))
            return
        }
        // The header shown is the one that owns the first visible item.
        val layoutPos = layoutManager.findFirstVisibleItemPosition()
        val header: View? = adapter.inflateHeaderView(parent, layoutPos)
        if (header != null) {
            // The header is never attached to the RecyclerView, so it must be measured and laid
            // out by hand before drawing.
            fixLayoutSize(header, parent)
            //find next view to switch position when ready
            val firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (firstCompletelyVisiblePos != RecyclerView.NO_POSITION && adapter.isHeader(firstCompletelyVisiblePos)) {
                // Child 1 is taken as the incoming header, the one after the partly visible top
                // child.
                val viewAtPosition: View? = parent.getChildAt(1)
                if (viewAtPosition != null && headersInContact(header, viewAtPosition)) {
                    moveHeader(canvas, header, viewAtPosition)
                    return
                }
            }
            drawHeader(canvas, header)
        }
    }

    /**
     * Checks whether the currently sticked header is in contact with the next item view.
     *
     * @param currentHeader header currently sticked to top
     * @param nextView      next item view in the recycler view
     * @return true if the two views are in contact, false otherwise.
     */
    private fun headersInContact(currentHeader: View, nextView: View?): Boolean {
        if (nextView == null) {
            return false
        }
        //check whether the two items would collapse
        return nextView.top > currentHeader.top && currentHeader.bottom >= nextView.top
    }

    /**
     * Draws the provided header to the recycler view canvas in screen coordinates.
     *
     * @param c      current canvas of the recycler view
     * @param header the header to draw
     */
    private fun drawHeader(c: Canvas, header: View) {
        c.save()
        c.translate(0f, 0f)
        header.draw(c)
        c.restore()
    }

    /**
     * In order to provide a continuous transition between two different headers move the header
     * vertically by the dY diff computed by (currentItemPosition - childViewHeight)
     * Therefore the scrolling will be moving the current top sticky-header-view above the screen,
     * while taking it's place immediately on top of it the following header retrieved from the next
     * item view @param currentHeader current stuck header for the view at position j
     *
     * @param currentHeader current header stuck to the top
     * @param nextHeader    next header to stick
     */
    private fun moveHeader(c: Canvas, currentHeader: View, nextHeader: View) {
        c.save()
        // Pulls the current header up so its bottom meets the next header. With height 60 and next
        // top 40 it shifts by -20.
        c.translate(0f, (nextHeader.top - currentHeader.height).toFloat())
        currentHeader.draw(c)
        c.restore()
    }

    /**
     * Measures and lays out the currently active header
     *
     * @param header header to layout
     * @param parent recycler view parent
     */
    private fun fixLayoutSize(header: View, parent: ViewGroup) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // Width is exact to the RecyclerView less its padding. Height is unbounded so the header
        // takes its own wrapped height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        header.measure(ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, header.layoutParams.width),
                ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, header.layoutParams.height))
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
    }
}
