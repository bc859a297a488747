/*
 * Builds terminals and passes configuration to two Koin-injected servers. create builds a
 * Processor from the caller's reader manager, consumer details and optional limits, plus the
 * injected client info and backend server. It then sets up Jobs with the context and returns the
 * Terminal as a TerminalApi. Token and user-agent updates go to both the backend and gateway
 * servers, so both send the same values.
 */
package com.ixvavex.payments.terminal

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ixvavex.network.ClipServer
import com.ixvavex.payments.jobs.Jobs
import com.ixvavex.payments.models.TerminalConsumerDetails
import com.ixvavex.payments.payment.Transactor
import com.ixvavex.payments.processor.Processable
import com.ixvavex.payments.processor.Processor
import com.ixvavex.payments.services.ClientInfoBuilder
import com.ixvavex.payments.services.PaymentService
import com.ixvavex.terminal.models.DeviceLimits
import com.ixvavex.terminal.reader.ConnectionState
import com.ixvavex.terminal.reader.ReaderManager
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class Terminal<T: ConnectionState>(
    processor: Processable<T>
): Transactor<T>(processor) {

    /**
     * Dependencies are resolved lazily through Koin, so the named servers and ClientInfoBuilder
     * must be registered before any of these functions first uses them.
     */
    companion object : KoinComponent {

        // to use for communications with the backend
        private val server: ClipServer<PaymentService> by inject(qualifier = named("clip-terminal-terminal-retrofit-server"))

        // to use for communications with the gateway service
        private val awsServer: ClipServer<PaymentService> by inject(qualifier = named("clip-payment-gateway-server"))

        // to access or update information about client
        private val clientInfo: ClientInfoBuilder by inject()

        fun <T : ConnectionState> create(
            context: Context,
            readerManager: ReaderManager<T>,
            consumerDetails: TerminalConsumerDetails,
            limits: DeviceLimits? = null
        ): TerminalApi<T> {
            val processor = Processor(context, readerManager, consumerDetails, clientInfo, server, limits)
            Jobs.setupWithContext(context)
            return Terminal(processor)
        }

        fun updateAccessToken(accessToken: String?) {
            // A null token is passed unchanged to both servers.
            server.api.updateAccessToken(accessToken)
            awsServer.api.updateAccessToken(accessToken)
        }

        fun updateUserAgent(userAgent: String) {
            server.api.updateUserAgent(userAgent)
            awsServer.api.updateUserAgent(userAgent)
        }

        fun registerLifecycleOwner(lifecycleOwner: LifecycleOwner) {
            // The lifecycle owner is passed only to the client info builder, not to the servers.
            clientInfo.registerLifecycleOwner(lifecycleOwner)
        }
    }
}
