package com.ixvavex.payments.services

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ixvavex.payments.models.TerminalConsumerDetails
import com.ixvavex.payments.services.requests.Client
import com.ixvavex.terminal.models.ClipHardware

/**
 * Builds the client block attached to payment requests and relays lifecycle registration to
 * whatever supplies device data.
 */
internal interface ClientInfoBuilder {
    /**
     * @return returns client Info to be used in sending a payment
     */
    fun buildClient(
        context: Context,
        consumerDetails: TerminalConsumerDetails,
        hardware: ClipHardware?
    ): Client

    /**
     * Lets the implementation tie device lookups to a caller's lifecycle.
     */
    fun registerLifecycleOwner(lifecycleOwner: LifecycleOwner)
}
