/*
 * Holds mutable storage settings: the encryption mode, plain text by default, and type/adapter
 * pairs.
 */
package com.ixvavex.storage.config

import java.lang.reflect.Type

data class PreferencesConfig(
    var encryptedMode: EncryptedMode = EncryptedMode.PLAIN_TEXT,
    var typeAdapters: MutableList<Pair<Type, Any>> = mutableListOf()
)
