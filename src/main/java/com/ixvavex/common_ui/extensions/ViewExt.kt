package com.ixvavex.common_ui.extensions

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.visibleIf(condition: () -> Boolean) {
    if (condition()) show() else hide()
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Calls [onChange] with the new text after each change.
 */
fun EditText.textChanges(onChange: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = onChange(s?.toString().orEmpty())
    })
}

fun EditText.addChangeListener(onChange: (String) -> Unit) = textChanges(onChange)

/**
 * Spaces typed or pasted are dropped.
 */
fun EditText.withoutSpaces() {
    filters = filters + InputFilter { source, start, end, _, _, _ ->
        val text = source.subSequence(start, end)
        if (text.contains(' ')) text.toString().replace(" ", "") else null
    }
}
