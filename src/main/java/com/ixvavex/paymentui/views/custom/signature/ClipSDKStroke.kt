/*
 * Builds a closed, filled outline from four segments: one edge runs as a cubic curve through the
 * segments' first points, and the other returns through their second points in reverse order. The
 * same outline is written either into an Android Path for drawing or as SVG path data text. For
 * the SVG text, coordinates can be scaled to integers.
 */
package com.ixvavex.paymentui.views.custom.signature

import android.graphics.Path
import android.graphics.PointF

import java.util.Locale

import kotlin.math.roundToLong

data class ClipSDKStroke(private val line0: ClipSDKLineSegment,
                         private val line1: ClipSDKLineSegment,
                         private val line2: ClipSDKLineSegment,
                         private val line3: ClipSDKLineSegment) {
    fun setupPath(path: Path): Path {
        // Rewinding clears whatever a reused Path held before, so outlines from earlier strokes do
        // not pile up in it.
        path.rewind()
        path.fillType = Path.FillType.WINDING

        path.moveTo(line0.firstPoint.x, line0.firstPoint.y)
        path.cubicTo(line1.firstPoint.x, line1.firstPoint.y, line2.firstPoint.x, line2.firstPoint.y, line3.firstPoint.x, line3.firstPoint.y)
        // This straight line joins the end of the first-point edge to the start of the reversed
        // second-point edge, so the two curves enclose one area that close() seals.
        path.lineTo(line3.secondPoint.x, line3.secondPoint.y)
        path.cubicTo(line2.secondPoint.x, line2.secondPoint.y, line1.secondPoint.x, line1.secondPoint.y, line0.secondPoint.x, line0.secondPoint.y)
        path.close()

        return path
    }

    /**
     * Commands follow the same order as setupPath and are joined with no spaces. For example, at
     * scale 10 a first point of (1.2, 3.4) starts the string with "M12,34".
     */
    fun getSVGPath(scale: Int): String {
        return moveToPoint(line0.firstPoint, scale) +
                curveToPoint(line1.firstPoint, line2.firstPoint, line3.firstPoint, scale) +
                lineToPoint(line3.secondPoint, scale) +
                curveToPoint(line2.secondPoint, line1.secondPoint, line0.secondPoint, scale) +
                closePath()
    }

    /**
     * Measures only the straight distance from line0's first point to line1's first point, not the
     * length along the curve. For example, (0,0) to (3,4) gives 5.0.
     */
    fun getLength(): Double {
        return Math.hypot(line0.firstPoint.x.toDouble() - line1.firstPoint.x.toDouble(),
                line0.firstPoint.y.toDouble() - line1.firstPoint.y.toDouble())
    }

    private fun moveToPoint(point: PointF, scale: Int): String {
        return "M" + format(point.x, scale) + "," + format(point.y, scale)
    }

    private fun lineToPoint(point: PointF, scale: Int): String {
        return "L" + format(point.x, scale) + "," + format(point.y, scale)
    }

    private fun curveToPoint(controlPoint1: PointF, controlPoint2: PointF, endPoint: PointF, scale: Int): String {
        return "C" + format(controlPoint1.x, scale) + "," + format(controlPoint1.y, scale) + "," +
                format(controlPoint2.x, scale) + "," + format(controlPoint2.y, scale) + "," +
                format(endPoint.x, scale) + "," + format(endPoint.y, scale)
    }

    /**
     * With a positive scale each coordinate is multiplied and rounded to a whole number, so 12.345
     * at scale 10 gives "123"; otherwise it keeps two decimals with a decimal point.
     */
    private fun format(number: Float, scale: Int): String {
        return if (scale > 0) {
            "" + (number * scale).roundToLong()
        } else {
            // Locale.ROOT stops a device locale from writing a comma decimal separator, which
            // would clash with the commas between coordinates. For example, 1.5 becomes "1.50".
            String.format(Locale.ROOT, "%.02f", number)
        }
    }

    private fun closePath(): String {
        return "Z"
    }

}
