/*
 * Holds an amount, a card and optional hardware capabilities for one request; all are mutable, and
 * amount has no annotation.
 */
package com.ixvavex.payments.services.requests

import com.google.gson.annotations.SerializedName
import com.ixvavex.payments.models.payment.internal.cards.Card
import com.ixvavex.terminal.models.HardwareCapabilities
import java.math.BigDecimal

internal data class InstallmentRequest(
    var amount: BigDecimal,
    @SerializedName("credit_card")
    var creditCard: Card,
    @SerializedName("hardware_capabilities")
    var hardwareCapabilities: HardwareCapabilities?
)
