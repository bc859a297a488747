/*
 * Callback for barcode scans that delivers the decoded text on success or a bare notification on
 * error.
 */
package com.ixvavex.terminal.reader

interface BarcodeListener {
    fun onScanSuccess(data: String)
    fun onScanError()
}
