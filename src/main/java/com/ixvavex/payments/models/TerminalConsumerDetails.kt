/*
 * Holds mutable version, build number and bundle id strings, all required.
 */
package com.ixvavex.payments.models

data class TerminalConsumerDetails(
        var version: String,
        var buildNumber: String,
        var bundleId: String
)
