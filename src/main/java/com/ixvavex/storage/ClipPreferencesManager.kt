/*
 * Stores values as strings in a named SharedPreferences file. Values go through transform into
 * text (Gson JSON for enums and objects), then through the crypto engine unless the mode is
 * PLAIN_TEXT. get reverses these steps and converts the text according to the requested class. The
 * Gson instance is built in init from the supplied type adapters, and the engine is created only
 * on first use.
 */
package com.ixvavex.storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ixvavex.storage.base.CryptoEngine
import com.ixvavex.storage.config.EncryptedMode
import com.ixvavex.storage.crypto.AesCbcCrypto
import com.ixvavex.storage.extensions.getPrefs
import com.ixvavex.storage.extensions.isEnumClass
import com.ixvavex.storage.extensions.isPrimitive
import com.ixvavex.storage.extensions.saveString
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.reflect.KClass

class ClipPreferencesManager(
    private val context: Context,
    private val sharedPreferencesName: String,
    private val encryptedMode: EncryptedMode,
    typeAdapters: List<Pair<Type, Any>> = arrayListOf()
) {

    /**
     * A new WeakReference is built on every read, so preferences are looked up again for each
     * call.
     */
    private val mContext: WeakReference<Context>
        get() = WeakReference(context)

    private val engine: CryptoEngine by lazy {
        AesCbcCrypto()
    }

    private var gson: Gson? = null

    /**
     * When this is null, get falls back (null for simple types, defaultValue otherwise), save does
     * nothing and delete still returns true.
     */
    private val localPreferences: SharedPreferences?
        get() = mContext.get()?.getPrefs(sharedPreferencesName)

    // Public Method --------------------------|
    init {
        registerTypeAdapters(typeAdapters)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, defaultValue: T?, clazz: KClass<T>): T? {
        // The default is turned into text the same way save does it, so it can be compared with
        // what getString returns for a missing key.
        val defaultValueTransformed = transform(defaultValue)

        val vault = localPreferences?.getString(key, defaultValueTransformed)

        // Decrypted data
        val decryptedValue = decryptString(
            data = vault, defaultValue = defaultValueTransformed
        )

        return when (clazz.java) {
            // Numbers parse without a try, so stored text that is not numeric throws here instead
            // of returning defaultValue.
            Int::class.javaPrimitiveType -> decryptedValue?.toInt() as T?
            Float::class.javaPrimitiveType -> decryptedValue?.toFloat() as T?
            Long::class.javaPrimitiveType -> decryptedValue?.toLong() as T?
            Double::class.javaPrimitiveType -> decryptedValue?.toDouble() as T?
            String::class.java -> decryptedValue as T?
            Boolean::class.javaPrimitiveType -> decryptedValue?.toBoolean() as T?
            BigDecimal::class.java -> decryptedValue?.let { BigDecimal(it) } as T?
            BigInteger::class.java -> decryptedValue?.let { BigInteger(it) } as T?
            else -> {
                // Enums and other objects are stored as Gson JSON and are parsed back here.
                if (decryptedValue is String && decryptedValue.isNotEmpty()) {
                    try {
                        // If Gson returns null or throws, defaultValue is returned.
                        val localData = gson?.fromJson(decryptedValue, clazz.java)

                        // Return local Data
                        localData ?: defaultValue
                    } catch (e: Exception) {
                        defaultValue
                    }
                } else defaultValue
            }
        }
    }

    fun <T : Any> save(key: String, value: T) {
        // Encrypt value
        val encodedValue = tryToEncryptString(
            transform(value)
        )

        // Save local data
        localPreferences?.saveString(key, encodedValue)
    }

    fun delete(key: String): Boolean {
        // The let always yields true, whether or not anything was removed.
        return localPreferences?.edit()?.remove(key)?.apply().let { true }
    }

    fun clearAll() {
        // apply writes the cleared state asynchronously.
        localPreferences?.edit()?.clear()?.apply()
    }

    // Private methods ---------------------------|
    private fun <T> transform(value: T?): String? {
        return when (value) {
            is String -> value
            else -> if (value.isPrimitive()) "$value" else if (value.isEnumClass()) gson?.toJson(value) else {
                // Object
                value?.let {
                    try {
                        gson?.toJson(it)
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        }
    }

    private fun decryptString(data: String?, defaultValue: String?): String? {
        return if (data != null) {
            when (encryptedMode) {
                EncryptedMode.PLAIN_TEXT -> data
                else -> if (data == defaultValue) data else engine.decrypt(data)
            }
        } else null
    }

    private fun tryToEncryptString(data: String?): String? {
        // A null input stays null in every mode.
        return data?.let {
            when (encryptedMode) {
                EncryptedMode.PLAIN_TEXT -> data
                else -> engine.encrypt(data)
            }
        }
    }

    private fun registerTypeAdapters(newTypeAdapters: List<Pair<Type, Any>>) {
        val gsonBuilder = GsonBuilder()
        // Each pair is passed to registerTypeAdapter as (type, adapter) before the single Gson
        // instance is created.
        newTypeAdapters.forEach {
            gsonBuilder.registerTypeAdapter(it.first, it.second)
        }

        // Gson instance creation
        gson = gsonBuilder.create()
    }
}
