package com.ixvavex.common_ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar
import com.ixvavex.common_ui.R

/**
 * An indeterminate circular progress in the colour of cpv_color.
 */
class ClipSDKCircularProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ProgressBar(context, attrs, android.R.attr.progressBarStyleLarge) {

    init {
        isIndeterminate = true
        val values = context.obtainStyledAttributes(attrs, R.styleable.ClipSDKCircularProgressView)
        if (values.hasValue(R.styleable.ClipSDKCircularProgressView_cpv_color)) {
            indeterminateTintList = ColorStateList.valueOf(values.getColor(R.styleable.ClipSDKCircularProgressView_cpv_color, 0))
        }
        values.recycle()
    }
}
