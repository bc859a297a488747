/*
 * View helpers: a horizontal spring shake that springs back to rest, and a one-call Snackbar for a
 * string resource ID.
 */
package com.ixvavex.core_ui.ext

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import com.google.android.material.snackbar.Snackbar

fun View.shakeX() {
    val animation = SpringAnimation(this, DynamicAnimation.TRANSLATION_X, 20f).apply {
        setStartVelocity(5000f)
        spring.dampingRatio = 0.2f
        spring.stiffness = 1500f
    }
    animation.start()
    // Moving the target to 0 right after start sends the view back from its 20-pixel target, and
    // the 0.2 damping makes it bounce first.
    animation.animateToFinalPosition(0f)
}

fun View.showSnackbar(message: Int, time: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(this, message, time).show()
}
