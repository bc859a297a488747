/*
 * Keeps one transaction id in preferences. When an instance is built, any non-empty stored id
 * becomes a CancelTransactionJob, which is queued in the background. The stored entry is then
 * removed.
 */
package com.ixvavex.payments.storage

import com.ixvavex.network.ClipServer
import com.ixvavex.payments.jobs.CancelTransactionJob
import com.ixvavex.payments.jobs.Jobs
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.storage.ClipPreferences
import com.ixvavex.storage.get
import com.ixvavex.terminal.CancelTransactionReason
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class TransactionDB(
    private val preferences: ClipPreferences
): KoinComponent {

    private val server: ClipServer<PaymentService> by inject(qualifier = named("clip-terminal-terminal-retrofit-server"))

    init {
        // This runs during construction, and the lazily injected server is resolved here on first
        // use. An id saved before this point is picked up; one saved afterwards waits for the next
        // instance.
        checkForCancellableTransaction()
    }

    private fun checkForCancellableTransaction() {
        get()?.let { transactionId ->
            if (transactionId.isNotEmpty()) {
                val transaction = CancelTransactionJob(
                    null,
                    transactionId,
                    server.api.trackingId.orEmpty(),
                    CancelTransactionReason.External.Unknown.value,
                    Date()
                )
                Jobs.addJobInBackground(transaction)
                // The id is removed after queuing, so a later instance does not queue a second
                // cancel for the same id.
                clear()
            }
        }
    }

    fun get(): String? {
        return preferences.get(transactionKey, null)
    }

    fun save(value: String?) {
        // A null value is stored as an empty string, which the startup check skips.
        preferences.save(transactionKey, value.orEmpty())
    }

    fun clear() {
        preferences.remove(transactionKey)
    }

    private val transactionKey get() = "transaction_context_key"
}
