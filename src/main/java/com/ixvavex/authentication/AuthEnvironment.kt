/*
 * Names the three authentication environments: debug, staging and production.
 */
package com.ixvavex.authentication

enum class AuthEnvironment {
    DEBUG,
    STAGING,
    PRODUCTION,
}
