/*
 * Holds a terminal's access token and user agent, with capabilities that default to none.
 */
package com.ixvavex.payments.models

class TerminalConfig(
    val accessToken: String,
    val userAgent: String,
    val capabilities: Array<TerminalCapability> = arrayOf()
    ) {

        enum class TerminalCapability {
            Tips
        }
}
