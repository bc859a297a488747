package com.ixvavex.paymentui.views.custom.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.AsyncTask
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.ixvavex.common.extensions.clamp
import com.ixvavex.common.extensions.max
import kotlin.properties.Delegates

internal class ClipSDKSignatureNormalView : View {

    //<editor-fold defaultstate="collapsed" desc="Properties">
    private var showDebug: Boolean = false

    private var tallyStokeLength = 0.0
    /**
     * The observer fires only when the present or valid flag actually changes. strokeObserver is
     * posted to the main looper because maxStrokeLength can be set off the UI thread from
     * addStroke.
     */
    private var maxStrokeLength by Delegates.observable(0.0, { _, oldValue, newValue ->
        val prevStrokesPresent = this.areStrokesPresent
        val prevSignatureValid = this.isSignatureValid

        this.areStrokesPresent = newValue > 0
        // The signature counts as valid once one continuous stroke sums to at least 18 length
        // units. maxStrokeLength is the longest single stroke, not the total of all strokes.
        this.isSignatureValid = newValue >= VALID_SIGNATURE_LENGTH

        if (prevStrokesPresent != this.areStrokesPresent || prevSignatureValid != this.isSignatureValid)
            mainHandler.post { strokeObserver(this.areStrokesPresent, this.isSignatureValid) }
    })

    internal var areStrokesPresent = false
        private set

    internal var isSignatureValid = false
        private set

    //<editor-fold desc="Paint">
    private val color = Color.BLACK
    private val strokeWidth = 2f
    private val signaturePaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
            color = this@ClipSDKSignatureNormalView.color
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            if (showDebug) {
                style = Paint.Style.STROKE
                strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
            } else {
                strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this@ClipSDKSignatureNormalView.strokeWidth, resources.displayMetrics)
                style = Paint.Style.FILL_AND_STROKE
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Internals">

    private val points: ArrayList<PointF> = ArrayList()

    private var counter: Int = 0

    private var bitmap: Bitmap? = null

    private var bitmapCanvas: Canvas? = null

    private var lastSegmentOfPrev: ClipSDKLineSegment? = null

    /**
     * Spline is 'ease in curve' heavily weighted, we will attempt to calculate how heavily by how long is our line
     * This will grossly depend on how fast the user is drawing
     */
    private val minOffset: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics) / 8
    private val negMinOffset = -minOffset
    private val maxOffset: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
    private val negMaxOffset = -maxOffset

    private var tapCount = 0

    private var svgScale = 2
    //</editor-fold>
    //</editor-fold>

    //<editor-fold desc="Constructors">
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    //</editor-fold>

    //<editor-fold desc="Calls from Client">

    fun exportSvg() = svgTracker.exportSVG()

    fun exportImage() = bitmap

    fun clearSignature() {
        // Creating a new bitmap and canvas drops all the drawn pixels. The SVG is reset to the
        // same size, and zeroing maxStrokeLength notifies the observer if either flag was set.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(this.bitmap!!)
        svgTracker.reset(width, height)
        maxStrokeLength = 0.0
        invalidate()
    }

    //</editor-fold>

    //region -- Callbacks --
    var strokeObserver: (areStrokesPresent: Boolean, isSignatureValid: Boolean) -> Unit = { _, _ -> }
    //endregion

    //region -- Overrides --
    override fun onDraw(canvas: Canvas) {
        val bitm = bitmap
        // The bitmap is rebuilt on every draw until a draw happens with width greater than height.
        // Until then, anything drawn is discarded. After that the bitmap is kept even if the size
        // changes.
        if (bitm == null || !hasTurned) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmapCanvas = Canvas(bitmap!!)
            svgTracker.reset(width, height)
            if (width > height && !hasTurned) hasTurned = true
        }
        canvas.drawBitmap(bitmap!!, 0f, 0f, signaturePaint)
    }

    private val testPath = Path()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!this.isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                points.clear()
                counter = 0
                tallyStokeLength = 0.0
                // ACTION_DOWN restarts the point buffer and forgets the previous end segment, so
                // separate touches are never joined.
                points.add(0, PointF(event.x, event.y))
                lastSegmentOfPrev = null
                captureSignature(false)
            }
            MotionEvent.ACTION_MOVE -> {
                counter++
                if (points.size <= counter)
                    points.add(counter, PointF(event.x, event.y))
                else
                    points[counter] = PointF(event.x, event.y)
                captureSignature()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                counter++
                points.add(counter, PointF(event.x, event.y))
                captureSignature(true)

                tallyStokeLength = 0.0

                // three taps within 250 ms of each other clear the signature
                clearScreenDelayer.removeCallbacks(clearScreenRunnable)
                // Each up or cancel resets the 250 ms timer. tapCount returns to 0 only when 250
                // ms pass with no further release.
                clearScreenDelayer.postDelayed(clearScreenRunnable, 250)
                tapCount += 1
                // Clearing the signature does not reset tapCount, so every later release within
                // the window clears again.
                if (tapCount >= 3) clearSignature()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    private var mainHandler: Handler = Handler(context.mainLooper)
    private val clearScreenDelayer = Handler()
    private val clearScreenRunnable = Runnable { tapCount = 0 }

    private fun captureSignature(didEnd: Boolean = false) {
        // A stroke needs five points, indices 0 to 4. Until then the touch points are only
        // collected.
        if (counter < 4) return

        // grab the next mid point from the two next points and insert it as a control point
        // this will display a curve.. (otherwise it will show a spiky corner)
        points[3] = PointF((points[2].x + points[4].x) / 2, (points[2].y + points[4].y) / 2)

        // simplify naming
        val p0 = points[0]
        val p1 = points[1]
        val p2 = points[2]
        val p3 = points[3]

        val p0contribution = normalizedLength(p0, p1) /*length computed from startpoint p0 to p1 (first segment of our bezier curve) */
        val p1Contribution = normalizedLength(p1, p2) /* 'contribution' from p1 */
        // The first stroke of a touch starts at a single point, p0 to p0, which tapers the line.
        // Later strokes reuse the previous end segment, so adjacent strokes join without a gap.
        val startSegment = lastSegmentOfPrev ?: ClipSDKLineSegment(p0, p0)

        val firstMidSegment = lineSegmentPerpendicularTo(ClipSDKLineSegment(p0, p1), p0contribution)
        val secondMidSegment = lineSegmentPerpendicularTo(ClipSDKLineSegment(p1, p2), p1Contribution)

        // On finger up, the stroke ends at a single point, which tapers the tail.
        val endSegment = if (didEnd)
            ClipSDKLineSegment(p3, p3)
        else
            lineSegmentPerpendicularTo(ClipSDKLineSegment(p2, p3), normalizedLength(p2, p3))

        addStroke(ClipSDKStroke(startSegment, firstMidSegment, secondMidSegment, endSegment))

        lastSegmentOfPrev = endSegment

        //Set contol points so we can add next signature stroke
        points[0] = points[3]
        points[1] = points[4]
        counter = 1
    }

    private val svgTracker: ClipSDKSvg by lazy {
        // The SVG is created lazily with width and height. It must not be first used before
        // layout, or it gets zero dimensions. onDraw resets it with the real size anyway.
        ClipSDKSvg(color, strokeWidth, svgScale, width, height)
    }

    private fun addStroke(stroke: ClipSDKStroke) {

        bitmapCanvas?.drawPath(stroke.setupPath(testPath), signaturePaint)
        svgTracker.addStroke(stroke)

        // The tally update and the length check run on a background thread, while ACTION_DOWN and
        // ACTION_UP reset tallyStokeLength on the UI thread.
        AsyncTask.execute {
            tallyStokeLength += stroke.getLength()
            checkStokeLength(tallyStokeLength)
        }


    }

    private fun checkStokeLength(length: Double) {
        if (length > maxStrokeLength)
            maxStrokeLength = length
    }

    private fun lineSegmentPerpendicularTo(
            original: ClipSDKLineSegment,
            lengthContribution: Float
    ): ClipSDKLineSegment {
        val x1 = original.firstPoint.x
        val y1 = original.firstPoint.y

        val x2 = original.secondPoint.x
        val y2 = original.secondPoint.y

        // offsets are clamped so the stroke width stays within bounds
        var xOffset = (y2 - y1) * lengthContribution
        // Both offsets are clamped to [minOffset, maxOffset], which is 3 dp / 8 to 3 dp. Negative
        // deltas are raised to minOffset, so the offset width never reaches zero.
        xOffset = xOffset.clamp(minOffset, maxOffset)

        var yOffset = (x2 - x1) * lengthContribution
        yOffset = yOffset.clamp(minOffset, maxOffset)

        val x3 = x2 + xOffset
        val y3 = y2 - yOffset

        val x4 = x2 - xOffset
        val y4 = y2 + yOffset

        return ClipSDKLineSegment(PointF(x3, y3), PointF(x4, y4))
    }

    /**
     * Idea behind this calculation:
     * if we watch the wave contribution on Y it is heavily weighted at the beginning and slowly reaches 0.
     * So what we can do here is note distance from P0 to P1 & P1 to P2 (this gives us the length of each
     * segment of our spline) and use those values to determine how much we should multiple a scalar value by.
     *
     * long values -- we will optimise for the conditions at slow draw rates; the result of these values
     * will multiply against the wave value we calculate.
     *
     * This is a really simple check that uses the previous two points and works from there;
     * It is grossly depending on how fast the user is drawing
     */
    private fun normalizedLength(point1: PointF, point2: PointF): Float {
        val x = point2.x - point1.x
        val y = point2.y - point1.y

        // The squared distance is floored at 50, so the result is in (0, 1]. A 3 by 4 step (25)
        // gives 1, and a 10 by 10 step (200) gives 0.25. Slow, short moves get the full weight.
        return 50f / ((x * x) + (y * y)).max(50f)
    }
    //</editor-fold>

    private var hasTurned = false
    //region -- statics --
    companion object {
        private const val VALID_SIGNATURE_LENGTH = 18.0
    }
    //endregion
}
