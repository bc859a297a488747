/*
 * Shows a vertical list of card application names and passes row taps to a listener supplied at
 * render time. The layout manager is set once, after inflation, and each render call installs a
 * new adapter.
 */
package com.ixvavex.paymentui.views.payment.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixvavex.paymentui.R

class ClipSDKSelectCardApplicationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, layoutId(), this)
        onViewCreated()
    }

    fun layoutId(): Int {
        return R.layout.clip_sdk_view_amount_due_card_applications
    }

    fun onViewCreated() {
        findViewById<RecyclerView>(R.id.cardApplicationsRecyclerView).apply {
            layoutManager = LinearLayoutManager(context)
        }
    }

    fun render(
        applications: List<String>,
        cardApplicationItemClickListener: ClipSDKCardApplicationItemClickListener?
    ) {
        // The new adapter rebuilds all rows, so the latest listener handles later taps; with a
        // null listener, taps do nothing.
        findViewById<RecyclerView>(R.id.cardApplicationsRecyclerView).apply {
            adapter =
                ClipSDKCardApplicationAdapter(applications, cardApplicationItemClickListener)
        }
    }
}
