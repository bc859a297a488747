package com.ixvavex.terminal

/**
 * Reader errors are generally errors propagated from the reader that result in a similar action.
 */
interface ReaderError {

    /**
     * The action to be performed when the error is encountered.
     */
    val action: ReaderErrorAction

    /**
     * Determines whether or not this error should be reported to the listener.
     */
    val shouldNotifyOfError: Boolean
}
