/*
 * Callback contract in which implementers must supply back(), while tryAgain() and dismissed()
 * default to doing nothing.
 */
package com.ixvavex.paymentui.extensions.components

interface ErrorDialogsDelegate {
    fun back()
    fun tryAgain() {}
    fun dismissed() {}
}
