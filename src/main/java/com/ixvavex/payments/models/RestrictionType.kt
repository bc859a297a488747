/*
 * Two values marking something as either allowed or denied.
 */
package com.ixvavex.payments.models

enum class RestrictionType {
    ALLOWED, DENIED
}
