/*
 * Lets Gson write a JsonConvertable as one JSON string that holds the object's own JSON, and read
 * that string back into clazz through toObject.
 */
package com.ixvavex.common.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.ixvavex.common.JsonConvertable
import com.ixvavex.common.extensions.toObject

import java.lang.reflect.Type

class GsonAdapters<T : JsonConvertable>(
    private val clazz: Class<T>,
) : JsonSerializer<T>, JsonDeserializer<T> {
    override fun serialize(
        src: T,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement? =
        try {
            // toJSON builds its own Gson without this adapter, so this call does not recurse. The
            // whole result is written as one quoted string value.
            JsonPrimitive(src.toJSON())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ) = try {
        val jsonString = json.asString
        jsonString.toObject(clazz) as T
    } catch (e: Exception) {
        // Any exception, such as asString on a JSON object element, makes deserialize return null
        // rather than throw.
        null
    } as T
}
