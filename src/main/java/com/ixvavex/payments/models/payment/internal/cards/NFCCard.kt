/*
 * Declares an empty class with no members, no supertype and no state.
 */
package com.ixvavex.payments.models.payment.internal.cards

class NFCCard
