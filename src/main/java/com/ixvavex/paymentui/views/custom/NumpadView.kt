/*
 * Turns taps on a keypad layout into NumpadAction values and passes them to one registered
 * OnNumpadClickListener. The constructor inflates the layout into this FrameLayout and then wires
 * the buttons, so the lookups find their views. Each digit button sends Add with its digit. A tap
 * on the delete button sends Delete and a long press on it sends ClearAmount. Taps made while no
 * listener is set are dropped.
 */
package com.ixvavex.paymentui.views.custom

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.views.custom.NumpadAction.Add

internal class NumpadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val layoutId = R.layout.clip_sdk_view_numpad

    /**
     * Holds at most one listener and is null until addNumpadListener is called; each click handler
     * reads it at tap time, so a listener set after construction still gets later taps.
     */
    private var numpadListener: OnNumpadClickListener? = null

    init {
        inflate(context, layoutId, this)
        onViewCreated()
    }

    /**
     * Replaces any earlier listener rather than adding a second one.
     */
    fun addNumpadListener(listener: OnNumpadClickListener) {
        numpadListener = listener
    }

    fun onViewCreated() {

        findViewById<Button>(R.id.oneButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(1))
        }
        findViewById<Button>(R.id.twoButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(2))
        }
        findViewById<Button>(R.id.threeButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(3))
        }
        findViewById<Button>(R.id.fourButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(4))
        }
        findViewById<Button>(R.id.fiveButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(5))
        }
        findViewById<Button>(R.id.sixButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(6))
        }
        findViewById<Button>(R.id.sevenButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(7))
        }
        findViewById<Button>(R.id.eightButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(8))
        }
        findViewById<Button>(R.id.nineButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(9))
        }
        findViewById<Button>(R.id.zeroButton).setOnClickListener {
            numpadListener?.onNumpadSelected(Add(0))
        }
        findViewById<ImageButton>(R.id.deleteButton).setOnClickListener {
            numpadListener?.onNumpadSelected(NumpadAction.Delete)
        }
        findViewById<ImageButton>(R.id.deleteButton).setOnLongClickListener {
            numpadListener?.onNumpadSelected(NumpadAction.ClearAmount)
            // Returning true consumes the long press, so lifting the finger does not also send
            // Delete.
            true
        }
    }
}
