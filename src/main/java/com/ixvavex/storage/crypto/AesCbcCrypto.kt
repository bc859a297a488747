/*
 * Encrypts strings with AES/CBC/PKCS5Padding and returns URL-safe Base64, and decrypts by
 * reversing those steps. The key and IV are built from fixed strings as UTF-8 bytes. Null or empty
 * input gives null in both directions.
 */
package com.ixvavex.storage.crypto

import android.util.Base64
import com.ixvavex.storage.base.CryptoEngine
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

class AesCbcCrypto : CryptoEngine {

    override val algorithm: String = "AES"

    override val blockCipherMode: String = "CBC"

    override val paddingScheme: String = "PKCS5Padding"

    private val defaultKey: String = "REPLACE_WITH_KEY"

    private val ivString: String = "_playclip.crypto"

    private val charset: Charset = Charsets.UTF_8

    /**
     * Computed once, on first use. Every call uses the same IV, so both directions must share it.
     */
    private val iv: ByteArray by lazy { ivString.toByteArray(charset) }

    /**
     * Creates a new key spec on each call. The key's UTF-8 byte length must be 16, 24 or 32, or
     * init throws.
     */
    private fun keySpec() = SecretKeySpec(defaultKey.toByteArray(charset), algorithm)

    override fun encrypt(input: String?): String? {
        var result: String? = null
        if (input.isNullOrEmpty()) return result

        val text = input.toByteArray(charset)
        val ivSpec = IvParameterSpec(iv)

        // getInstance and init are outside the try, so their exceptions reach the caller instead
        // of becoming null.
        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(), ivSpec)
        try {
            // PKCS5 pads the input to whole 16-byte blocks. For example, 5 input bytes become 16
            // cipher bytes, which is 24 Base64 characters.
            val cipherText = cipher.doFinal(text)
            result = Base64.encodeToString(cipherText, base64Flags)
        } catch (e: Exception) {
            // failure yields null
        }
        return result
    }

    override fun decrypt(cipherText: String?): String? {
        var result: String? = null
        if (cipherText.isNullOrEmpty()) return result

        // Decodes with the same flags that were used to encode. Malformed Base64 throws here and
        // is not caught.
        val decodedCipherText = Base64.decode(cipherText, base64Flags)
        val ivSpec = IvParameterSpec(iv)

        val cipher = Cipher.getInstance(cipherTransformation)
        cipher.init(Cipher.DECRYPT_MODE, keySpec(), ivSpec)

        try {
            // A wrong key or damaged data fails here, usually on the padding check, and the catch
            // turns that into null.
            val decryptedText = cipher.doFinal(decodedCipherText)
            result = String(decryptedText,charset)
        } catch (e: Exception) {
            // failure yields null
        }

        return result
    }

}
