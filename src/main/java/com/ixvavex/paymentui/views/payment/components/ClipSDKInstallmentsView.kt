/*
 * Shows installment choices and reports the tapped one to a single callback. Construction inflates
 * the layout, sets a click handler on all five options and hides the four monthly ones. render
 * then shows only the monthly options it is given. No code here changes the visibility of
 * pay-in-full. Handlers read the listener field at tap time, so a listener added after
 * construction still gets clicks.
 */
package com.ixvavex.paymentui.views.payment.components

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.paymentui.R

class ClipSDKInstallmentsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Declared above init so it is set before init inflates the layout, because Kotlin runs
     * initializers in source order.
     */
    private val layoutId: Int = R.layout.clip_sdk_view_amount_due_installments
    /**
     * The default does nothing, so taps before a listener is added are dropped.
     */
    private var onInstallmentListener: ((Installment) -> Unit) = { }

    init {
        inflate(context, layoutId, this)
        onViewCreated()
    }

    fun onViewCreated() {
        findViewById<FrameLayout>(R.id.threeMonths).setOnClickListener {
            onInstallmentListener.invoke(Installment.ThreeMonths)
        }
        findViewById<FrameLayout>(R.id.sixMonths).setOnClickListener {
            onInstallmentListener.invoke(Installment.SixMonths)
        }
        findViewById<FrameLayout>(R.id.nineMonths).setOnClickListener {
            onInstallmentListener.invoke(Installment.NineMonths)
        }
        findViewById<FrameLayout>(R.id.twelveMonths).setOnClickListener {
            onInstallmentListener.invoke(Installment.TwelveMonths)
        }
        findViewById<FrameLayout>(R.id.payInFull).setOnClickListener {
            onInstallmentListener.invoke(Installment.PayInFull)
        }

        findViewById<FrameLayout>(R.id.threeMonths).visibility = INVISIBLE
        findViewById<FrameLayout>(R.id.sixMonths).visibility = INVISIBLE
        findViewById<FrameLayout>(R.id.nineMonths).visibility = INVISIBLE
        findViewById<FrameLayout>(R.id.twelveMonths).visibility = INVISIBLE
    }

    fun render(installments: Array<Installment>) {
        // Resets first so options from an earlier call are hidden again. For example,
        // arrayOf(ThreeMonths, TwelveMonths) leaves six and nine months hidden, and an empty array
        // hides all four.
        findViewById<FrameLayout>(R.id.threeMonths).visibility = INVISIBLE
        findViewById<FrameLayout>(R.id.sixMonths).visibility = INVISIBLE
        findViewById<FrameLayout>(R.id.nineMonths).visibility = INVISIBLE
        findViewById<FrameLayout>(R.id.twelveMonths).visibility = INVISIBLE

        installments.forEach {
            when(it){
                Installment.ThreeMonths -> findViewById<FrameLayout>(R.id.threeMonths).visibility = VISIBLE
                Installment.SixMonths -> findViewById<FrameLayout>(R.id.sixMonths).visibility = VISIBLE
                Installment.NineMonths -> findViewById<FrameLayout>(R.id.nineMonths).visibility = VISIBLE
                Installment.TwelveMonths -> findViewById<FrameLayout>(R.id.twelveMonths).visibility = VISIBLE
                else -> {}
            }
        }
    }

    /**
     * Replaces any earlier listener; only one is held.
     */
    fun addOnInstallmentListener(onInstallmentListener: ((Installment) -> Unit)) {
        this.onInstallmentListener = onInstallmentListener
    }
}
