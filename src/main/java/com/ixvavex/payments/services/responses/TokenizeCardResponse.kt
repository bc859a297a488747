/*
 * Holds a mutable token string, which stays null until it is set or deserialized.
 */
package com.ixvavex.payments.services.responses

/**
 * @suppress
 */
internal class TokenizeCardResponse {
    var token: String? = null
}
