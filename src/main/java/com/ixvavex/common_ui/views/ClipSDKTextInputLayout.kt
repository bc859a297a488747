package com.ixvavex.common_ui.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/**
 * The SDK's text field frame (hint, error text), styled by Widget.Clip.Sdk.BaseTextInputLayout.
 */
class ClipSDKTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextInputLayout(context, attrs)
