/*
 * Draws a money amount as three text pieces centred in the view: a small sign, large whole digits
 * and smaller cents that hang from the top of the digits. resizeParams derives all three paint
 * sizes, the measured text boxes, the gaps and the total content size from one dollar text size.
 * onMeasure calls it with the configured size; when the space is too small,
 * findLargestTextSizeWhichFits calls it again with smaller sizes until the content fits. onDraw
 * only reads the boxes, gaps and totals left by the last resizeParams call. Setting amount
 * rebuilds the split text and asks for a new layout and redraw.
 */
package com.ixvavex.paymentui.views.custom.payment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.ixvavex.common.extensions.dpToPx
import com.ixvavex.paymentui.R
import com.ixvavex.paymentui.extensions.amountContainer
import com.ixvavex.paymentui.extensions.getTextRect
import com.ixvavex.paymentui.extensions.getTextRectStable
import java.math.BigDecimal
import kotlin.ranges.downTo
import kotlin.ranges.step

internal class ClipSDKDynamicAmountView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val dinProTypeface = ResourcesCompat.getFont(context, R.font.clip_sdk_din_pro_regular)

    /**
     * Extra height of the dollar paint's "8," box over the dollar digits' box; it is added to
     * totalHeight and lifts the dollar baseline by half its value.
     */
    private var commaHeightFix = 0
    private var totalWidth = 0
    private var totalHeight = 0

    private var dollarRect = Rect()
    private var signRect = Rect()
    private var centsRect = Rect()

    private val defaultDollarTextSize = 130f.dpToPx
    private val defaultSignTextSize = 56f.dpToPx
    private val defaultCentsTextSize = 40f.dpToPx

    private val defaultPadding = 2f.dpToPx
    private val defaultSignXOffset = 8f.dpToPx
    private val defaultCentsXOffset = 12f.dpToPx

    private val signSymbol = "$"
    private val commaStableText = "8,"

    /**
     * Recomputed by resizeParams so the gaps scale with the dollar text size.
     */
    private var signXOffset = defaultSignXOffset
    private var centsXOffset = defaultCentsXOffset

    /**
     * Fractions of the dollar digit height by which the tops of the sign and the cents sit below
     * the top of the digits.
     */
    private val signToDollarYRatio = 0.06f
    private val centsToDollarYRatio = 0.1f

    /**
     * Stays true until the end of the constructor; while it is true, the amount and autosize
     * setters apply even an unchanged value.
     */
    private var initializing = true

    /**
     * Configured dollar text size from the dollar_font_size attribute, or the default; each
     * measure restarts from it, so text shrunk for a small space grows again when more room is
     * given.
     */
    private var textSize = 0f

    private val signPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.clip_sdk_gray_7)
        style = Paint.Style.FILL
        textSize = defaultSignTextSize
        typeface = dinProTypeface
    }

    private val dollarPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.clip_sdk_gray_7)
        style = Paint.Style.FILL
        textSize = defaultDollarTextSize
        typeface = dinProTypeface
    }

    private val centsPaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(context, R.color.clip_sdk_gray_7)
        style = Paint.Style.FILL
        textSize = defaultCentsTextSize
        typeface = dinProTypeface
    }

    /**
     * A value not equal to the current one rebuilds amountContainer and requests layout, which
     * resizes the text for the new digits. BigDecimal equality counts scale, so 1.0 and 1.00 count
     * as different values.
     */
    var amount = BigDecimal(0.0)
        set(value) {
            if (field == value && !initializing) {
                return
            }
            field = value
            amountContainer = value.amountContainer()
            invalidate()
            requestLayout()
        }

    private var autosize = true
        set(value) {
            if (field == value && !initializing) {
                return
            }
            field = value
            invalidate()
            requestLayout()
        }

    /**
     * Declared after amount so its initializer sees amount's starting value; the amount setter
     * replaces it on each change.
     */
    private var amountContainer = amount.amountContainer()

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ClipSdkDynamicAmountView,
            defStyleAttr,
            0
        )
            .run {
                textSize = getDimension(
                    R.styleable.ClipSdkDynamicAmountView_dollar_font_size,
                    dollarPaint.textSize
                )

                val amountIntegral = getFloat(R.styleable.ClipSdkDynamicAmountView_amount, 0f)
                // Going through the float's string form keeps its short decimal text, so 12.5f
                // becomes 12.5 and not a long binary expansion.
                amount = BigDecimal(amountIntegral.toString())

                autosize = getBoolean(R.styleable.ClipSdkDynamicAmountView_autosize_on_change, true)

                recycle()
            }

        resizeParams(textSize)

        initializing = false
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val viewWidth = width
        val viewHeight = height

        // Centres the content horizontally: a view 400px wide with totalWidth 300 starts the sign
        // at x 50.
        val startX = (viewWidth.toFloat() - totalWidth) / 2

        val dollarX = startX + signRect.width() + signXOffset
        val centsX = dollarX + dollarRect.width() + centsXOffset

        // Centres the digit box on a line half of commaHeightFix above the view's middle; with
        // height 200, digit height 100 and fix 20, the baseline is 140 and the digit top is 40.
        val dollarBaselineY = (viewHeight.toFloat() + dollarRect.height() - commaHeightFix) / 2

        // Each smaller piece starts at the digit top, steps down by its ratio of the digit height
        // and adds its own height to reach its baseline; with top 40, digit height 100 and a sign
        // 30 tall, the sign baseline is 40 + 6 + 30 = 76.
        val signY = dollarBaselineY - dollarRect.height() + signToDollarYRatio * dollarRect.height()  + signRect.height()
        val centsY = dollarBaselineY - dollarRect.height() + centsToDollarYRatio * dollarRect.height()  + centsRect.height()

        canvas?.drawText(signSymbol, startX, signY, signPaint)
        canvas?.drawText(amountContainer.dollarsString, dollarX, dollarBaselineY, dollarPaint)
        canvas?.drawText(amountContainer.centsString, centsX, centsY, centsPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Resets every size to the configured text size before the totals are read, so each
        // measure starts at full size.
        resizeParams(textSize)

        var width = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // EXACTLY keeps the parent's size, AT_MOST takes the content size capped at the limit, and
        // any other mode uses the content size.
        width = when (widthMode) {
            MeasureSpec.EXACTLY -> width
            MeasureSpec.AT_MOST -> totalWidth.coerceAtMost(width)
            MeasureSpec.UNSPECIFIED -> totalWidth
            else -> {
                totalWidth
            }
        }

        height = when (heightMode) {
            MeasureSpec.EXACTLY -> height
            MeasureSpec.AT_MOST -> totalHeight.coerceAtMost(height)
            MeasureSpec.UNSPECIFIED -> totalHeight
            else -> {
                totalHeight
            }
        }

        // Shrinks only when the chosen size is smaller than the content; with autosize false the
        // full text size is kept.
        if ((initializing || autosize) && (width < totalWidth || height < totalHeight)) {
            findLargestTextSizeWhichFits(width, height)
        }

        setMeasuredDimension(width, height)
    }

    // Shrinks the text in 2px steps until the whole amount fits the available space
    private fun findLargestTextSizeWhichFits(availableWidth: Int, availableHeight: Int) {
        // Starting from the size just set, it tries 100, 98, 96 and so on for a start of 100. Each
        // attempt leaves the paints and totals resized, so the first size that fits stays applied.
        // If none fits, size 0 is left applied.
        for (suggestedSizeInPx in dollarPaint.textSize.toInt() downTo 0 step 2) {
            if (suggestedSizeFitsInSpace(suggestedSizeInPx, availableWidth, availableHeight)) {
                return
            }
        }
    }

    private fun suggestedSizeFitsInSpace(
        suggestedSizeInPx: Int,
        availableWidth: Int,
        availableHeight: Int
    ): Boolean {
        resizeParams(suggestedSizeInPx.toFloat())
        return totalWidth <= availableWidth && totalHeight <= availableHeight
    }

    /**
     * Scales the sign, cents and both gaps by textSize relative to defaultDollarTextSize, so a
     * textSize half the default halves each of them. totalWidth adds the sign box, the sign gap,
     * the dollar box, the cents gap, the cents box and defaultPadding twice. totalHeight is the
     * dollar box height plus commaHeightFix plus one defaultPadding, both truncated to whole
     * pixels.
     */
    private fun resizeParams(textSize: Float) {
        dollarPaint.textSize = textSize
        signPaint.textSize = defaultSignTextSize / defaultDollarTextSize * textSize
        centsPaint.textSize = defaultCentsTextSize / defaultDollarTextSize * textSize

        dollarRect = dollarPaint.getTextRectStable(amountContainer.dollarsString)
        signRect = signPaint.getTextRect(signSymbol)
        centsRect = centsPaint.getTextRectStable(amountContainer.centsString)

        signXOffset = (defaultSignXOffset / defaultDollarTextSize) * textSize
        centsXOffset = (defaultCentsXOffset / defaultDollarTextSize) * textSize

        val totalSignWidth = signRect.width() + defaultPadding + signXOffset
        val totalCentWidth = centsRect.width() + centsXOffset + defaultPadding

        commaHeightFix = dollarPaint.getTextRect(commaStableText).height() - dollarRect.height()

        totalWidth = (totalSignWidth + dollarRect.width() + totalCentWidth).toInt()
        totalHeight = (dollarRect.height() + commaHeightFix + defaultPadding).toInt()
    }
}
