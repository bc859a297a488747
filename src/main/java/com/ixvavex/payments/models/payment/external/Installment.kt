/*
 * Models how many monthly installments a payment is split into, with PayInFull meaning no split.
 * Gson reads and writes the zero-padded codes from @SerializedName. from() maps looser text back
 * to an entry, and visualName and numberOnMonths give display text and a month count.
 */
package com.ixvavex.payments.models.payment.external

import com.google.gson.annotations.SerializedName

enum class Installment(val string: String?) {

    @SerializedName("03")
    ThreeMonths("03"),

    @SerializedName("06")
    SixMonths("06"),

    @SerializedName("09")
    NineMonths("09"),

    @SerializedName("12")
    TwelveMonths("12"),

    PayInFull(null);

    fun visualName(): String {
        return when (this) {
            ThreeMonths -> "3 months"
            SixMonths -> "6 months"
            NineMonths -> "9 months"
            TwelveMonths -> "12 months"
            PayInFull -> "Paid in full"
        }
    }

    /**
     * Returns null for PayInFull, so callers must handle a missing count.
     */
    fun numberOnMonths(): Int? {
        return when (this) {
            ThreeMonths -> 3
            SixMonths -> 6
            NineMonths -> 9
            TwelveMonths -> 12
            PayInFull -> null
        }
    }

    companion object {
        // Accepts plain and zero-padded month counts; anything else means paid in full
        fun from(value: String?): Installment {
            // Matching uses exact string equality, so null, "003" or " 3" all fall through to
            // PayInFull.
            return when(value){
                "3","03" -> ThreeMonths
                "6","06" -> SixMonths
                "9","09" -> NineMonths
                "12","012" -> TwelveMonths
                else -> PayInFull
            }
        }
    }

}
