/*
 * Collects SVG path data for signature strokes and wraps it into a complete SVG document. Each
 * stroke is converted on a background task under one shared lock. A generation counter drops
 * strokes queued before the last reset, and a pending counter makes export wait until queued
 * conversions finish. Width and height are kept already multiplied by scale, so the viewBox
 * matches the scaled coordinates.
 */
package com.ixvavex.paymentui.views.custom.signature

import android.os.AsyncTask

internal class ClipSDKSvg(val color: Int,
                          private val strokeWidth: Float,
                          private val scale: Int,
                          private var width: Int,
                          private var height: Int) {
    private val lock = Object()
    private var path: String = ""
    /**
     * Rises on each reset. A task whose captured value no longer matches was queued before that
     * reset, so its stroke is discarded.
     */
    private var generation = 0
    private var pending = 0

    init {
        width *= scale
        height *= scale
    }

    fun reset(width: Int, height: Int) {
        // For example, a width of 300 at scale 10 gives a viewBox width of 3000.
        this.width = width * scale
        this.height = height * scale
        synchronized(lock) {
            this.path = ""
            generation++
        }
    }

    fun addStroke(stroke: ClipSDKStroke) {
        // Strokes are appended on a background thread, so the order of appends is not guaranteed
        // and an export waits until pending strokes are added.
        val gen = synchronized(lock) {
            pending++
            generation
        }
        AsyncTask.execute(Runnable {
            synchronized(lock) {
                try {
                    if (gen == generation) path += stroke.getSVGPath(scale)
                } finally {
                    // The decrement sits in finally so that a failure in getSVGPath still releases
                    // an export waiting on the count.
                    pending--
                    lock.notifyAll()
                }
            }
        })
    }

    fun exportSVG(): String {
        // The stroke width is scaled like the coordinates and printed as a Float. For example, 2.5
        // at scale 10 gives "25.0".
        val size = "" + strokeWidth * scale
        val current = synchronized(lock) {
            // The count is rechecked after every wake-up, because one finished task notifies while
            // others may still be queued.
            while (pending > 0) lock.wait()
            path
        }
        // The mask drops the alpha byte, so 0xFF112233 becomes "#112233".
        val clr = String.format("#%06X", 0xFFFFFF and color)

        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"  viewBox=\"0 0 $width $height\">"
        val stroke = "<path fill=\"$clr\" stroke=\"$clr\" stroke-width=\"$size\" stroke-linecap=\"round\" stroke-linejoin=\"round\" d=\"$current\"/>"

        return svg + stroke + "</svg>"
    }
}
