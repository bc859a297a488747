/*
 * Supplies a Gson that reads an installment list sent as one comma-separated string, such as
 * "1,3,6,18", into an Installment array; each access to gson builds a fresh Gson with the private
 * deserializer registered for that array type.
 */
package com.ixvavex.payments.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import com.ixvavex.payments.models.payment.external.Installment
import java.lang.reflect.Type

/**
 * Object that has the installment deserializer.
 */
object InstallmentSerializer {
    /**
     * Gson object to deserialize Installment array from "1,3,6,18" to [1, 3, 6, 18].
     * @return the Gson used to deserialize arrays of Installment.
     */
    val gson: Gson
        get() = GsonBuilder()
            .registerTypeAdapter(
                object : TypeToken<Array<Installment?>>() {}.type,
                installmentArrayDeserializer
            )
            .create()

    /**
     * Deserializer used to convert a JsonPrimitive into Array
     */
    private val installmentArrayDeserializer: JsonDeserializer<Array<Installment>> =
        object : JsonDeserializer<Array<Installment>> {
            override fun deserialize(
                jsonElement: JsonElement,
                type: Type,
                jsonDeserializationContext: JsonDeserializationContext
            ): Array<Installment> {
                // Only a JSON string is split; a number, boolean, array or object falls through to
                // an empty array rather than failing.
                if (jsonElement is JsonPrimitive) {
                    if (jsonElement.isString) {
                        val elements = jsonElement.asString
                        // Pieces are not trimmed before Installment.from: "1,3,6" gives three
                        // calls and a three-element array in the same order, while "1, 3" passes "
                        // 3".
                        return elements.split(",")
                            .map { Installment.from(it) }
                            .toTypedArray()
                    }
                }
                return emptyArray()
            }
        }
}
