/*
 * Sealed singletons name each reader kind, including None, so when-matches can be exhaustive.
 */
package com.ixvavex.terminal.reader

sealed class ReaderType {
    object None : ReaderType()
    object Boron : ReaderType()
    object Nitrogen : ReaderType()
    object BBPOS : ReaderType()
    object DSpread : ReaderType()
}
