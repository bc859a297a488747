/*
 * Lists where a cancellation falls relative to approval.
 */
package com.ixvavex.payments.models

enum class CancelType {
    DURING_APPROVAL, AFTER_APPROVAL, BEFORE_APPROVAL
}
