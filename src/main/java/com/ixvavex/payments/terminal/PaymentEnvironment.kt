/*
 * Names three payment environments as a fixed set of values.
 */
package com.ixvavex.payments.terminal

enum class PaymentEnvironment {
    DEBUG, STAGING, PRODUCTION
}
