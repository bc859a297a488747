/*
 * Contract for scheduling repeated polls with an error callback, plus a reset.
 */
package com.ixvavex.payments.payment

interface PollingManager {
    fun reset()

    fun checkPolling(poll: () -> Unit, error: () -> Unit)
}
