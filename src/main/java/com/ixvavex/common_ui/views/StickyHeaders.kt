/*
 * Contract an adapter fulfils so a list can find, test and build sticky headers.
 */
package com.ixvavex.common_ui.views

import android.view.View
import android.view.ViewGroup

interface StickyHeaders {

    fun isHeader(position: Int): Boolean

    fun getHeaderPosition(position: Int): Int

    fun inflateHeaderView(parent: ViewGroup, layoutPos: Int): View?

}
