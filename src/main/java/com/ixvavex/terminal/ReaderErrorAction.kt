package com.ixvavex.terminal

/**
 * Defines the actions that can occur as a result of an error.
 */
sealed class ReaderErrorAction {

    /**
     * Full reset of the active transaction.
     *
     * @param withError: Whether the reader ended in an error state for a failed transaction.
     */
    class Reset(val withError: Boolean): ReaderErrorAction()

    /**
     * Cancels the transaction with a given [CancelTransactionReason].
     *
     * @param withReason the reason to cancel the transaction.
     */
    class Cancel(val withReason: CancelTransactionReason): ReaderErrorAction()
}
