/*
 * Builds a collapsible contact panel from an inflated layout. Tapping the header toggles an
 * options area through a 300 ms resize animation, and the call and email options forward taps to
 * the optional reader connection listener. The root is passed to hide() at construction, and
 * ClipSDKBluetoothReaderHelpView sets it VISIBLE after embedding it.
 */
package com.ixvavex.paymentui.views.custom.readerconnection.customerhappiness

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.dpToPixel
import com.ixvavex.paymentui.views.custom.ClipSDKResizeAnimation
import com.ixvavex.paymentui.views.custom.readerconnection.interfaces.ClipSDKReaderConnectionActionListener
import kotlinx.android.synthetic.main.clip_sdk_view_contact_customer_happiness.view.*

class ClipSDKContactCustomerHappinessView(context: Context, readerConnectionActionListener: ClipSDKReaderConnectionActionListener?) {
    val view: View by lazy {
        LayoutInflater.from(context)
                .inflate(R.layout.clip_sdk_view_contact_customer_happiness, null, false)
    }

    // Both heights are converted from dp to pixels with the view's density. Reading view here
    // forces the lazy inflation during construction, so the layout is never actually deferred.
    private var closedHeight: Int = view.context.dpToPixel(1f).toInt()
    private var openHeight: Int = view.context.dpToPixel(80f).toInt()

    init {
        view.contactCustomerHappiness.setOnClickListener {
            toggleOptions()
        }
        view.contactCustomerHappinessCall.setOnClickListener {
            readerConnectionActionListener?.onCallCustomerHappiness()
        }
        view.contactCustomerHappinessEmail.setOnClickListener {
            readerConnectionActionListener?.onEmailCustomerHappiness()
        }
        view.hide()
    }

    // Expands the options panel, or collapses it when it is already fully open.
    fun toggleOptions() {
        // Any height below openHeight expands from 0, including a half-open panel. Only a panel at
        // or above openHeight collapses from its current height. For example, at density 2
        // openHeight is 160 px and closedHeight is 2 px, so a 2 px panel animates from 0 to 160.
        val resizeAnimation = if (view.contactCustomerHappinessOptions.height < openHeight) ClipSDKResizeAnimation(view.contactCustomerHappinessOptions, 0, openHeight) else ClipSDKResizeAnimation(view.contactCustomerHappinessOptions, view.contactCustomerHappinessOptions.height, closedHeight)
        resizeAnimation.duration = 300L
        view.contactCustomerHappinessOptions.startAnimation(resizeAnimation)
    }
}
