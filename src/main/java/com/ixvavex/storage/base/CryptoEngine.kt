/*
 * Defines string ciphers whose algorithm, mode and padding combine into the Cipher transformation,
 * with Base64 flags for text output.
 */
package com.ixvavex.storage.base

import android.util.Base64

interface CryptoEngine {

    fun encrypt(input: String?): String?

    fun decrypt(cipherText: String?): String?

    val algorithm: String

    val blockCipherMode: String

    val paddingScheme: String

    /**
     * URL_SAFE writes '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line breaks.
     */
    val base64Flags: Int
        get() = Base64.URL_SAFE or Base64.NO_WRAP

    val cipherTransformation: String
        get() = "$algorithm/$blockCipherMode/$paddingScheme"
}
