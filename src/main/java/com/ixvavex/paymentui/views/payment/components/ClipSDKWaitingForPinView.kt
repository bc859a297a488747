/*
 * Inflates the waiting-for-PIN layout into this frame at construction and has no other state or
 * behavior.
 */
package com.ixvavex.paymentui.views.payment.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.ixvavex.paymentui.R

internal class ClipSDKWaitingForPinView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.clip_sdk_view_waiting_for_pin, this)
    }
}
