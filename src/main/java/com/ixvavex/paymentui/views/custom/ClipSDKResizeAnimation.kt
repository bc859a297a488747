package com.ixvavex.paymentui.views.custom

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates [view]'s height from [fromHeight] to [toHeight] pixels.
 */
class ClipSDKResizeAnimation(
    private val view: View,
    private val fromHeight: Int,
    private val toHeight: Int,
) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        view.layoutParams.height = (fromHeight + (toHeight - fromHeight) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds() = true
}
