/*
 * Collects a custom tip amount from a numpad. A digit press shifts the amount one decimal place
 * left and adds the digit as cents, Delete shifts it right, and Clear resets it. Every change goes
 * through updateAmount, which writes the amount view and shows the done button only for amounts
 * above zero. Done passes the current amount, rounded half-up to two decimals, to the listener set
 * by addTipListener.
 */
package com.ixvavex.paymentui.views.payment.components.tips

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import com.ixvavex.common.extensions.bigDecimal
import com.ixvavex.common.extensions.scale2RoundHalfUp
import com.ixvavex.common_ui.extensions.hide
import com.ixvavex.common_ui.extensions.show
import com.ixvavex.paymentui.PaymentUIConstants
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.views.custom.NumpadAction
import com.ixvavex.paymentui.views.custom.NumpadView
import com.ixvavex.paymentui.views.custom.OnNumpadClickListener
import com.ixvavex.paymentui.views.custom.payment.ClipSDKDynamicAmountView
import java.math.BigDecimal
import java.math.RoundingMode

internal class ClipSDKCustomTipEntryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), OnNumpadClickListener {

    private val layoutId = R.layout.clip_sdk_view_tips_entry
    /**
     * Does nothing until addTipListener is called, so done taps before that are dropped.
     */
    private var tipListener: (BigDecimal) -> Unit = {}

    lateinit var numpadView: NumpadView
    lateinit var amountView: ClipSDKDynamicAmountView
    lateinit var doneButton: ImageButton

    init {
        inflate(context, layoutId, this)
        onViewCreated()
    }

    fun onViewCreated() {
        numpadView = findViewById(R.id.numpad)
        amountView = findViewById(R.id.amount)
        doneButton = findViewById(R.id.done)

        numpadView.addNumpadListener(this)
        doneButton.setOnClickListener {
            tipListener(getAmount().scale2RoundHalfUp())
        }
        doneButton.hide()
    }

    fun addTipListener(tipListener: (BigDecimal) -> Unit) {
        this.tipListener = tipListener
    }

    private fun getAmount(): BigDecimal {
        return amountView.amount
    }

    override fun onNumpadSelected(action: NumpadAction) {
        when (action) {
            is NumpadAction.Add -> {
                val amount = getAmount()
                // Example: amount 1.23 and digit 4 give 12.30 + 0.04 = 12.34. If the result
                // exceeds CLIP_MAX_AMOUNT, the old amount is written back and the digit is
                // dropped.
                val newAmount = amount
                    .multiply(BigDecimal.TEN)
                    .add(BigDecimal(action.number / 100.0).scale2RoundHalfUp())

                // Prevent greater than the max amount
                if (newAmount > PaymentUIConstants.CLIP_MAX_AMOUNT) updateAmount(amount)
                else updateAmount(newAmount)
            }
            NumpadAction.Delete -> {
                // Divides by ten and then truncates to two decimals, so 12.34 becomes 1.234 and
                // then 1.23, removing the last digit entered. Dividing by ten always terminates,
                // so divide needs no rounding mode.
                val amount = getAmount().scale2RoundHalfUp().divide(BigDecimal.TEN).setScale(2, RoundingMode.DOWN)
                updateAmount(amount)
            }
            NumpadAction.ClearAmount -> {
                val amount = BigDecimal.ZERO
                updateAmount(amount)
            }
        }
    }

    private fun updateAmount(amount: BigDecimal) {
        // Zero, reached by Clear or by deleting every digit, hides the done button so a zero tip
        // is not offered for submission.
        if (amount > 0.0.bigDecimal) {
            doneButton.show()
        } else {
            doneButton.hide()
        }
        amountView.amount = amount
    }
}
