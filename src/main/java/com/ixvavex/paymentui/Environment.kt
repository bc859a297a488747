/*
 * Chooses which backend environment Clip.initialize configures.
 */
package com.ixvavex.paymentui

enum class Environment {
    DEBUG, STAGING, PRODUCTION
}
