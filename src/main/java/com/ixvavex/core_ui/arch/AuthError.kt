/*
 * Which credential fields validateCredentials found null or empty. EMPTY_ALL means both were.
 */
package com.ixvavex.core_ui.arch

enum class AuthError {
    EMPTY_ALL,
    EMPTY_EMAIL,
    EMPTY_PASSWORD
}
