/*
 * Singleton Koin component that builds a PaymentManager for a PaymentType. Basic gets a new
 * BasicPaymentManager wired to the injected transaction database and named server, a fresh
 * StandardPaymentHolder, a PaymentPollingManager and Jobs. Empty wraps the caller's Processable in
 * an EmptyPaymentManager.
 */
package com.ixvavex.payments.payment

import com.ixvavex.network.ClipServer
import com.ixvavex.payments.jobs.Jobs
import com.ixvavex.payments.models.payment.external.PaymentType
import com.ixvavex.payments.processor.Processable
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.payments.storage.TransactionDB
import com.ixvavex.terminal.reader.ConnectionState
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

object PaymentManagerFactory : IPaymentManagerFactory, KoinComponent {

    // Services
    private val server: ClipServer<PaymentService> by inject(named("clip-terminal-terminal-retrofit-server"))
    /**
     * Koin injects lazily, so both services resolve on first access rather than when the object is
     * created.
     */
    private val transactionDb: TransactionDB by inject()

    override fun <T: ConnectionState> getPaymentManager(paymentType: PaymentType,
                                                processor: Processable<T>): PaymentManager =
            when (paymentType) {
                // The processor argument is unused on this branch, and each call builds a new
                // manager with its own holder.
                PaymentType.Basic -> getBasicPaymentManager()
                PaymentType.Empty -> getEmptyPaymentManager(processor)
            }

    private fun getBasicPaymentManager() : BasicPaymentManager {
        return BasicPaymentManager(transactionDb,
                server,
                StandardPaymentHolder(),
                PaymentPollingManager(1000L, 90),
                Jobs)
    }

    private fun <T> getEmptyPaymentManager(processor: Processable<T>) : EmptyPaymentManager<T>
            where T : ConnectionState =
            EmptyPaymentManager(processor)
}
