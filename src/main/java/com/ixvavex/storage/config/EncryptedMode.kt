/*
 * Storage encryption modes; each mode's integer is the value saved and compared between runs.
 */
package com.ixvavex.storage.config

enum class EncryptedMode(val mode: Int) {
    PLAIN_TEXT(0),
    AES_CBC(1)
}
