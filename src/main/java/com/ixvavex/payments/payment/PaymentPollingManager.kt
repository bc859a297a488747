/*
 * Posts poll callbacks on an Android Handler at a fixed interval and calls error once maxAttempts
 * calls are used up.
 */
package com.ixvavex.payments.payment

import android.os.Handler

class PaymentPollingManager(private val pollingInterval: Long,
                            private val maxAttempts: Int) : PollingManager {
    private val handler: Handler = Handler()
    private var timeoutCounter = 0L

    override fun reset() {
        timeoutCounter = 0
    }

    override fun checkPolling(poll: () -> Unit, error: () -> Unit) {
        // With maxAttempts 90, calls 1 to 90 schedule a poll and call 91 runs error.
        if (timeoutCounter >= maxAttempts) {
            timeoutCounter = 0
            error()
        } else {
            with(handler) {
                // Dropping pending work first keeps at most one poll queued.
                removeCallbacksAndMessages(null)
                postDelayed({ poll() }, pollingInterval)
            }
        }

        timeoutCounter++
    }
}
