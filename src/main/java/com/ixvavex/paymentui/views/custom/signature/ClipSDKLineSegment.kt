/*
 * Pairs two PointF values as the endpoints of one line segment.
 */
package com.ixvavex.paymentui.views.custom.signature

import android.graphics.PointF

data class ClipSDKLineSegment(
    val firstPoint: PointF,
    val secondPoint: PointF,
)
