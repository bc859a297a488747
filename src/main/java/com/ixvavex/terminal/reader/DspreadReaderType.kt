/*
 * Enumerates DSpread reader variants, including a None value.
 */
package com.ixvavex.terminal.reader

enum class DspreadReaderType {
    None, Plus1, Plus2, Lite
}
