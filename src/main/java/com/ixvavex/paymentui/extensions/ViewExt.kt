/*
 * Helpers for drawing and animation: alpha fades for drawables and views, text bounds measured
 * with a Paint, and colour tweening onto a view. animateVisibility relies on onEnd to apply the
 * final visibility only after its fade finishes.
 */
package com.ixvavex.paymentui.extensions

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

fun Drawable.setAnimatedAlpha(newAlpha: Int) {
    // A positive target fades in from 0, and a zero or negative target runs from newAlpha down to
    // 0, so newAlpha 0 animates from 0 to 0.
    ValueAnimator.ofInt(if (newAlpha > 0) 0 else newAlpha, if (newAlpha > 0) newAlpha else 0).run {
        addUpdateListener { valueAnimator ->
            setAlpha(valueAnimator.animatedValue as Int)
        }
        duration = 220
        start()
    }
}

fun Paint.getTextRect(text: String): Rect {
    val rect = Rect()
    getTextBounds(text, 0, text.length, rect)
    return rect
}

// Measures with every digit as '8' and commas as spaces, so the bounds don't shift as the value changes
fun Paint.getTextRectStable(text: String): Rect {
    val modified = text.replace("[0-9]".toRegex(), "8").replace(',', ' ')
    val rect = Rect()
    getTextBounds(modified, 0, modified.length, rect)
    return rect
}

fun View.animateVisibility(visibility: Int, duration: Long = 200) {
    // Showing sets VISIBLE first so the fade-in can be seen, while hiding keeps the view visible
    // until onEnd applies the new state.
    if (visibility == View.VISIBLE) setVisibility(visibility)
    val endValue = if (visibility == View.VISIBLE) 1f else 0f
    // Starting from the current alpha means a call made mid-fade carries on from where the view is
    // instead of jumping.
    ValueAnimator.ofFloat(this.alpha, endValue).apply {
        addUpdateListener { valueAnimator ->
            alpha = valueAnimator.animatedValue as Float
        }
        onEnd {
            setVisibility(visibility)
        }
        this.duration = duration
    }.start()
}

/**
 * Runs done only when the animation ends, and ignores start, cancel and repeat.
 */
fun Animator.onEnd(done: () -> Unit) {
    addListener(object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) = done()
        override fun onAnimationStart(animation: Animator?) = Unit
        override fun onAnimationCancel(animation: Animator?) = Unit
        override fun onAnimationRepeat(animation: Animator?) = Unit
    })
}

fun View.animateColor(colorFrom: Int, colorTo: Int) {
    // colorFrom and colorTo are colour resource ids, resolved through the view's context before
    // they are interpolated in ARGB.
    ValueAnimator.ofObject(ArgbEvaluator(), ContextCompat.getColor(context, colorFrom), ContextCompat.getColor(context, colorTo)).apply {
        duration = 250
        addUpdateListener { animator ->
            when(val view = this@animateColor) {
                is ImageView -> view.setColorFilter(animator.animatedValue as Int, PorterDuff.Mode.SRC_IN)
                is TextView -> view.setTextColor(animator.animatedValue as Int)
                else -> when (val bckg = view.background) {
                    is ShapeDrawable -> bckg.paint.color = animator.animatedValue as Int
                    is GradientDrawable -> bckg.setColor(animator.animatedValue as Int)
                    is ColorDrawable -> bckg.color = animator.animatedValue as Int
                }
            }
        }
        start()
    }
}
