/*
 * Records which manufacturer built a terminal and whether it offers PIN entry, printing and
 * barcode scanning.
 */
package com.ixvavex.terminal.models

data class HardwareCapabilities(
    val manufacturer: Manufacturer,
    val pin: Boolean,
    val printer: Boolean,
    val barcodeScanner: Boolean
)
