/*
 * Reports print results and keeps paper problems separate from other printer errors.
 */
package com.ixvavex.terminal.reader

interface PrinterListener {
    fun onPrinterSuccess()
    fun onPrinterError()
    fun onPaperError()
}
