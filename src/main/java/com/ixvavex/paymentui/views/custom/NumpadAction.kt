package com.ixvavex.paymentui.views.custom

/**
 * A keypad press: a digit, Delete (the last digit) or ClearAmount (a long press on delete).
 */
sealed class NumpadAction {
    data class Add(val number: Int) : NumpadAction()
    object Delete : NumpadAction()
    object ClearAmount : NumpadAction()
}
