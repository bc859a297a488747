/*
 * Models a tip as a percentage of the payment, a fixed amount, or none, and makes each variant
 * Parcelable. Each variant writes its own fields, and its CREATOR reads them back in the same
 * order. tipAmount turns any variant into a money value for a given payment amount. trackinglName
 * gives each variant a fixed lowercase label.
 */
package com.ixvavex.payments.models.payment.external

import android.os.Parcel
import android.os.Parcelable
import com.ixvavex.common.extensions.bigDecimal
import java.math.BigDecimal
import java.math.RoundingMode

sealed class Tip : Parcelable {

    class Percent(val percent: BigDecimal, val rounding: RoundingBehavior) : Tip() {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Write order, BigDecimal then rounding name, must match the read order in
            // createFromParcel.
            parcel.writeSerializable(percent)
            parcel.writeString(rounding.name)
        }

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<Percent> = object : Parcelable.Creator<Percent> {
                // valueOf throws if the string is not a RoundingBehavior constant, and !! throws
                // if it is null.
                override fun createFromParcel(input: Parcel): Percent =
                    Percent(input.readSerializable() as BigDecimal, RoundingBehavior.valueOf(input.readString()!!))

                override fun newArray(size: Int): Array<Percent?> = arrayOfNulls(size)
            }
        }
    }

    class Amount(val amount: BigDecimal) : Tip() {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Only the amount is written, so the parcel holds one serialized BigDecimal.
            parcel.writeSerializable(amount)
        }

        companion object {

            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<Amount> = object : Parcelable.Creator<Amount> {
                override fun createFromParcel(input: Parcel): Amount =
                    Amount(input.readSerializable() as BigDecimal)

                override fun newArray(size: Int): Array<Amount?> = arrayOfNulls(size)
            }
        }
    }

    object None : Tip() {

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Marker telling the creator to restore the singleton
            parcel.writeInt(1)
        }

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<None?> = object : Parcelable.Creator<None?> {
            override fun createFromParcel(input: Parcel): None? {
                // Returns the existing singleton, not a new instance, when any nonzero marker is
                // read; a zero yields null.
                return if (input.readInt() == 0) null else None
            }

            override fun newArray(size: Int): Array<None?> = arrayOfNulls(size)
        }
    }

    /**
     * Amount ignores paymentAmount and returns its stored value; None returns a zero built from
     * 0.00.
     */
    fun tipAmount(paymentAmount: BigDecimal): BigDecimal = when (this) {
        is Percent -> {
            val decimals = if (rounding == RoundingBehavior.Exact) 2 else 0
            val mode = if (rounding == RoundingBehavior.Exact) RoundingMode.HALF_UP else RoundingMode.CEILING
            // Example: payment 23.45 and percent 0.15 give 3.5175, which Exact makes 3.52 and
            // RoundUp makes 4.
            paymentAmount.multiply(this.percent).setScale(decimals, mode)
        }
        is Amount -> this.amount
        is None -> 0.00.bigDecimal
    }

    /**
     * Labels are fixed strings per variant, independent of the amounts held.
     */
    fun trackinglName(): String = when (this) {
        is Percent -> "percent"
        is Amount -> "amount"
        is None -> "none"
    }
}
