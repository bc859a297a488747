/*
 * Receives each NumpadAction that NumpadView produces from a key press.
 */
package com.ixvavex.paymentui.views.custom

internal interface OnNumpadClickListener {
    fun onNumpadSelected(action: NumpadAction)
}
