/*
 * Shrinks the attached view so it stays clear of a Snackbar shown in the same CoordinatorLayout,
 * and restores it afterwards. While the Snackbar is present, its height is subtracted from the
 * parent's height on every change. When the Snackbar goes away, the view is set back to
 * MATCH_PARENT.
 */
package com.ixvavex.common_ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.Snackbar

/**
 * Class for implement a behavior to decrease the size of view when appear a Snackbar
 */

class ClipSDKDecreaseHeightBehavior(context: Context, attributes: AttributeSet) : CoordinatorLayout.Behavior<View>(context, attributes) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val layoutParams = child.layoutParams
        // Example: a 1920 px parent and a 144 px Snackbar give a 1776 px child; assigning
        // layoutParams back on the next line applies the new size.
        layoutParams?.height = parent.height - dependency.height
        child.layoutParams = layoutParams
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        val layoutParams = child.layoutParams
        layoutParams?.height = CoordinatorLayout.LayoutParams.MATCH_PARENT
        child.layoutParams = layoutParams
    }
}
