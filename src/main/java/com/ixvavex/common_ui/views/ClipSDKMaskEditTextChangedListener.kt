/*
 * Helpers for masking text. In a mask, each '#' takes the next input character and every other
 * character is copied literally; unmask strips the listed symbols back out.
 */
package com.ixvavex.common_ui.views

import android.widget.EditText

fun EditText.mask(mask: String): MaskEditTextChangedListener {
    val listener = MaskEditTextChangedListener(mask,this)
    this.addTextChangedListener(listener)
    return listener
}

fun String.unmask(replaceSymbols: Set<String>): String {
    var result = this

    replaceSymbols.forEach {
        // Each symbol is wrapped in a regex character class, so "-" removes every dash.
        result = result.replace(Regex("[$it]"), "")
    }

    return result
}

/**
 *
 * Method to append the mask of the String
 * Params format: Mask to apply example: ### #### ##### ##
 *
 * */
fun String.mask(format: String): String {
    var index = 0
    var maskResult = ""
    format.toCharArray().forEach { char ->
        if (index == this.length) {
            return maskResult
        }
        if (char != '#') {
            maskResult += char
            return@forEach
        }
        try {
            maskResult += this[index]
        } catch (e: Exception) {
            return maskResult
        }

        index++
    }
    return maskResult
}
