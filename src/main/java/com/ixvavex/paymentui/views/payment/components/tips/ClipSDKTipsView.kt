/*
 * Shows three preset percentage tips plus "other" and "no tip" choices in an inflated layout, and
 * reports each tap to one registered ClipSDKOnTipsSelectedListener. render fills the preset labels
 * with computed tip amounts and stores the rounding behavior. The click handlers read that stored
 * rounding when they build each Tip.Percent, so a tap after render uses the same rounding as the
 * labels. Taps made before a listener is added are dropped, and taps made before render use Exact
 * rounding.
 */
package com.ixvavex.paymentui.views.payment.components.tips

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ixvavex.common.extensions.bigDecimal
import com.ixvavex.common.extensions.currencyString
import com.ixvavex.payments.models.payment.external.RoundingBehavior
import com.ixvavex.payments.models.payment.external.Tip
import com.ixvavex.paymentui.R
import java.math.BigDecimal

/**
 * Clip Tips View and component
 */
class ClipSDKTipsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    /*****************************
     * Fields
     ***************************/
    private var roundingBehavior: RoundingBehavior = RoundingBehavior.Exact

    /**
     * Tip rates as fractions of the amount, so 0.18 means 18 percent; each use converts them to
     * BigDecimal through the bigDecimal extension.
     */
    companion object {
        const val LARGE_TIP_AMOUNT_PERCENT = 0.18
        const val MEDIUM_TIP_AMOUNT_PERCENT = 0.15
        const val SMALL_TIP_AMOUNT_PERCENT = 0.10
    }
    /*****************************
     * Init Code
     ***************************/
    private val layoutId = R.layout.clip_sdk_view_amount_due_tips

    /**
     * Property initializers and init blocks run in declaration order, so layoutId is already set
     * here; the layout must be inflated before onViewCreated looks up its children.
     */
    init {
        inflate(context, layoutId, this)

        onViewCreated()
    }
    /*****************************
     * Listeners
     ***************************/
    private var listener: ClipSDKOnTipsSelectedListener? = null
    /*****************************
     * Logic
     ***************************/
    private fun onViewCreated() {
        // Each handler reads listener and roundingBehavior at tap time, so later addTipsListener
        // and render calls apply without rebinding.
        findViewById<LinearLayout>(R.id.largeTip).setOnClickListener {
            listener?.onSelected(
                selectCustomAmount = false,
                tip = Tip.Percent(percent = LARGE_TIP_AMOUNT_PERCENT.bigDecimal, roundingBehavior)
            )
        }
        findViewById<LinearLayout>(R.id.mediumTip).setOnClickListener {
            listener?.onSelected(
                selectCustomAmount = false,
                tip = Tip.Percent(percent = MEDIUM_TIP_AMOUNT_PERCENT.bigDecimal, roundingBehavior)
            )
        }
        findViewById<LinearLayout>(R.id.smallTip).setOnClickListener {
            listener?.onSelected(
                selectCustomAmount = false,
                tip = Tip.Percent(percent = SMALL_TIP_AMOUNT_PERCENT.bigDecimal, roundingBehavior)
            )
        }
        // Both "other" and "no tip" send Tip.None; only selectCustomAmount tells the listener to
        // ask for a custom amount.
        findViewById<FrameLayout>(R.id.otherTip).setOnClickListener {
            listener?.onSelected(selectCustomAmount = true, tip = Tip.None)
        }
        findViewById<FrameLayout>(R.id.noTip).setOnClickListener {
            listener?.onSelected(selectCustomAmount = false, tip = Tip.None)
        }
    }

    /**
     * Each label is a literal dollar sign followed by the currencyString of the tip computed from
     * amount, using the same rate and rounding that a later tap sends.
     */
    fun render(amount: BigDecimal, roundingBehavior: RoundingBehavior) {
        this.roundingBehavior = roundingBehavior

        val largeTipAmount = findViewById<TextView>(R.id.largeTipAmount)
        largeTipAmount.text =
            "\$${Tip.Percent(LARGE_TIP_AMOUNT_PERCENT.bigDecimal, roundingBehavior).tipAmount(amount).currencyString}"

        val mediumTipAmount = findViewById<TextView>(R.id.mediumTipAmount)
        mediumTipAmount.text =
            "\$${Tip.Percent(MEDIUM_TIP_AMOUNT_PERCENT.bigDecimal, roundingBehavior).tipAmount(amount).currencyString}"

        val smallTipAmount = findViewById<TextView>(R.id.smallTipAmount)
        smallTipAmount.text =
            "\$${Tip.Percent(SMALL_TIP_AMOUNT_PERCENT.bigDecimal, roundingBehavior).tipAmount(amount).currencyString}"
    }

    /**
     * Replaces any earlier listener.
     */
    fun addTipsListener(listener: ClipSDKOnTipsSelectedListener) {
        this.listener = listener
    }
}
