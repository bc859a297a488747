/*
 * Holds the reader type as a value object.
 */
package com.ixvavex.terminal.reader

data class ReaderData(val readerType: ReaderType)
