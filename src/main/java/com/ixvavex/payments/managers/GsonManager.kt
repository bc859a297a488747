/*
 * Builds the Gson instance and Retrofit converter factory used for JSON, with custom handling for
 * calendars, card types and installments. defaultGson registers an array deserializer for
 * Installment plus the three nested adapters, each of which both reads and writes its type. Each
 * nested adapter catches conversion errors and returns a fallback value instead of failing the
 * parse.
 */
package com.ixvavex.payments.managers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.ixvavex.payments.models.payment.external.CardType
import com.ixvavex.payments.models.payment.external.Installment

import java.lang.reflect.Type
import java.util.Calendar

import retrofit2.converter.gson.GsonConverterFactory

object GsonManager {

    /**
     * Pairs each target class with an adapter object that implements both JsonSerializer and
     * JsonDeserializer for it.
     */
    private val typeAdapters: List<Pair<Class<*>, Any>> = listOf(
        Calendar::class.java to CalendarAdapter(),
        CardType::class.java to CardTypeAdapter(),
        Installment::class.java to InstallmentAdapter()
    )

    private val installmentArrayDeserializer: JsonDeserializer<Array<Installment>> =
        object: JsonDeserializer<Array<Installment>> {
            override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): Array<Installment> {
                // Only a JSON string is split: for example "3,6" becomes two entries built by
                // Installment.from, while numbers, arrays or objects yield the empty array below.
                if (element is JsonPrimitive && element.isString) {
                    val installmentsString = element.asString
                    return installmentsString.split(",").map { Installment.from(it) }.toTypedArray()
                }
                return emptyArray()
            }
        }

    private fun defaultGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Registered for the array type because the per-element Installment adapter reads one
        // string per installment, while this one handles a single string listing several.
        gsonBuilder.registerTypeAdapter(object : TypeToken<Array<Installment>>(){}.type, installmentArrayDeserializer)
        typeAdapters.forEach { entry ->
            gsonBuilder.registerTypeAdapter(entry.first, entry.second)
        }
        return gsonBuilder.create()
    }

    /**
     * This is a getter, so every access builds a fresh Gson and a new single-element factory list.
     */
    val gsonConverterFactoryList get() = listOf(GsonConverterFactory.create(defaultGson()))

    class CalendarAdapter: JsonSerializer<Calendar>, JsonDeserializer<Calendar> {

        override fun deserialize(json: JsonElement, typeOfT: Type, context:
        JsonDeserializationContext): Calendar? {
            try {
                // The value is read as seconds and scaled to milliseconds, so 2 becomes 2000 ms
                // after the epoch; non-numeric input throws and ends in the null return below.
                val timestampLong = json.asLong * 1000L
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = timestampLong
                return calendar
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun serialize(src: Calendar, typeOfSrc: Type,
                               context: JsonSerializationContext): JsonElement {
            return try {
                // Writes the time as epoch milliseconds.
                JsonPrimitive(src.time.time)
            } catch (e: Exception) {
                e.printStackTrace()
                JsonPrimitive("")
            }
        }

    }

    class CardTypeAdapter: JsonSerializer<CardType>, JsonDeserializer<CardType> {

        override fun deserialize(json: JsonElement, typeOfT: Type, context:
        JsonDeserializationContext): CardType {
            return try {
                // Two-letter codes map to card brands; an unrecognised code gives UNKNOWN, and an
                // element whose asString throws is also mapped to UNKNOWN.
                when (json.asString) {
                    "VI" -> CardType.VISA
                    "SI" -> CardType.SIVALE
                    "AX" -> CardType.AMEX
                    "DI" -> CardType.DISCOVER
                    "MC" -> CardType.MASTERCARD
                    else -> CardType.UNKNOWN
                }
            } catch (e: Exception) {
                CardType.UNKNOWN
            }
        }

        override fun serialize(src: CardType, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            return try {
                // UNKNOWN and any other unlisted value serialize as an empty string, which
                // deserialize maps back to UNKNOWN.
                val type = when (src) {
                    CardType.VISA -> "VI"
                    CardType.SIVALE -> "SI"
                    CardType.AMEX -> "AX"
                    CardType.DISCOVER -> "DI"
                    CardType.MASTERCARD -> "MC"
                    else -> ""
                }
                JsonPrimitive(type)
            } catch (e: Exception) {
                e.printStackTrace()
                JsonPrimitive("")
            }
        }

    }

    class InstallmentAdapter: JsonSerializer<Installment>, JsonDeserializer<Installment> {

        override fun deserialize(json: JsonElement, typeOfT: Type, context:
        JsonDeserializationContext): Installment {
            return try {
                // Failures from asString or Installment.from fall back to PayInFull rather than
                // aborting the whole response.
                Installment.from(json.asString)
            } catch (e: Exception) {
                Installment.PayInFull
            }
        }

        override fun serialize(src: Installment, typeOfSrc: Type, context:
        JsonSerializationContext): JsonElement =
            try {
                JsonPrimitive(src.string)
            } catch (e: Exception) {
                e.printStackTrace()
                JsonPrimitive(Installment.PayInFull.string)
            }

    }
}
