/*
 * Describes an on-screen PIN pad hosted in an activity's frame layout. It exposes ten digit
 * buttons and four control buttons. Its methods open the pad, update the entry count and key
 * layout, and listen for input. Other methods report an invalid PIN with the remaining attempts,
 * processing, a valid PIN or a blocked PIN, and close the pad.
 */
package com.ixvavex.terminal.reader

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout

interface PinPadManager {
    val activity: Activity
    val container: FrameLayout

    val button0: Button
    val button1: Button
    val button2: Button
    val button3: Button
    val button4: Button
    val button5: Button
    val button6: Button
    val button7: Button
    val button8: Button
    val button9: Button

    val backButton: Button
    val clearButton: Button
    val confirmButton: Button
    val cancelButton: Button

    val isOpen: Boolean

    fun open()

    fun updatePin(count: Int)

    fun updateKeyLayout(data: ByteArray)

    fun listenForInput(listener: () -> Unit)

    fun invalidPin(remainingAttempts: Int)

    fun processingPin()

    fun validPin()

    fun pinBlocked()

    fun close()
}
