package com.ixvavex.storage

import kotlin.reflect.KClass

/**
 * Clip Preferences Interface
 *
 * This interface defines the methods to retrieve, save, remove,
 * and clear data from preferences storage.
 */
interface ClipPreferences {
    /**
     * Retrieves a value of type [T] from the clip storage based on the provided key.
     *
     * This method attempts to retrieve the value associated with the given key from the clip storage.
     * If the key is found, the method returns the stored value. If the key is not found,
     * it returns the provided [defaultValue].
     *
     * @param key The key associated with the desired value.
     * @param defaultValue The default value that should be returned if the key is not found.
     * @param clazz The class type of the desired value.
     *
     * @return The value associated with the given key if found, otherwise the [defaultValue].
     *         The return value is nullable and may be null if the stored value is null or not found.
     */
    fun <T : Any> get(key: String, defaultValue: T?, clazz: KClass<T>): T?

    /**
     * Save a value of type [T] to the clip storage with the given key.
     *
     * This method attempts to store the provided value in the clip storage using the given key.
     *
     * @param key The key associated with the value.
     * @param value The value to be stored in the clip storage.
     */
    fun <T : Any> save(key: String, value: T)

    /**
     * Removes data associated with a given key from the clip storage.
     *
     * This method is used to remove the value associated with the provided key from the clip storage.
     *
     * @param key The key associated with the value to be removed.
     * @return Returns true once the removal has been requested.
     */
    fun remove(key: String): Boolean

    /**
     * Removes all data from the clip storage.
     *
     * This method is used to remove all key-value pairs from the clip storage,
     * effectively clearing all data.
     */
    fun removeAll()
}

/**
 * [ClipPreferences.get] for the type of [defaultValue].
 */
inline fun <reified T : Any> ClipPreferences.get(key: String, defaultValue: T?): T? = get(key, defaultValue, T::class)
