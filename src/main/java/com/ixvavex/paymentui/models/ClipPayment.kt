/*
 * Describes a payment for the payment UI: an amount, flags for contactless, tips, tip rounding and
 * pay-with-points, and an optional receipt email, receipt phone and custom transaction ID. Values
 * are set through the chained Builder setters. ClipPayment and Builder are both Parcelable with
 * the same field layout. Reading either back from a parcel runs every value through the Builder
 * setters again, including transaction ID validation and the rule that rounding turns tips on.
 */
package com.ixvavex.paymentui.models

import android.os.Parcel
import android.os.Parcelable
import com.ixvavex.payments.models.payment.external.RoundingBehavior
import com.ixvavex.paymentui.extensions.invoiceNumberPattern
import com.ixvavex.paymentui.extensions.isValidInvoice
import java.math.BigDecimal
import java.security.InvalidParameterException

/**
 * Keeps the Builder itself, not copies of its values, so setter calls on that Builder after
 * build() also change this payment.
 */
class ClipPayment private constructor(private val builder: Builder) : Parcelable {

    constructor(parcel: Parcel) : this(Builder(parcel))

    /**
     * Writes eight values in the order Builder(parcel) reads them, so any change here must match
     * there and in Builder.writeToParcel. The rounding type is written as 1 only for RoundUp, so
     * any other RoundingBehavior comes back as Exact.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeSerializable(amount)
        parcel?.writeInt(if (isContactlessAvailable) 1 else 0)
        parcel?.writeInt(if (isTipsAvailable) 1 else 0)
        parcel?.writeInt(if (roundTipsType == RoundingBehavior.RoundUp) 1 else 0)
        parcel?.writeInt(if (isPayWithPointsAvailable) 1 else 0)
        parcel?.writeString(receiptEmail)
        parcel?.writeString(receiptPhone)
        parcel?.writeString(customTransactionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Builder() : Parcelable {

        /**
         * Defaults are zero amount, contactless and pay-with-points on, tips off, Exact rounding,
         * and no receipt contact or transaction ID.
         */
        var amount: BigDecimal = BigDecimal.ZERO
            private set
        var isContactlessAvailable: Boolean = true
            private set
        var isTipsAvailable: Boolean = false
            private set
        var roundTipsType: RoundingBehavior = RoundingBehavior.Exact
            private set
        var isPayWithPointsAvailable: Boolean = true
            private set
        var receiptEmail: String? = null
            private set
        var receiptPhone: String? = null
            private set
        var customTransactionId: String? = null
            private set

        /**
         * Reads in writeToParcel's order, and any non-zero int counts as true. The first value is
         * cast to BigDecimal, so a parcel whose first value is anything else throws
         * ClassCastException.
         */
        constructor(parcel: Parcel) : this() {
            amount(parcel.readSerializable() as BigDecimal)
            enableContactless(parcel.readInt() != 0)
            enableTips(parcel.readInt() != 0)
            roundTips(parcel.readInt() != 0)
            enablePayWithPoints(parcel.readInt() != 0)
            receiptEmail(parcel.readString())
            receiptPhone(parcel.readString())
            customTransactionId(parcel.readString())
        }

        fun amount(amount: BigDecimal) = apply { this.amount = amount }
        fun enableContactless(enabled: Boolean) = apply { this.isContactlessAvailable = enabled }
        fun enableTips(enabled: Boolean) = apply { this.isTipsAvailable = enabled }
        /**
         * roundTips(true) also turns tips on. roundTips(false) only sets Exact and leaves the tips
         * flag as it was.
         */
        fun roundTips(round: Boolean) = apply {
            if (round) {
                isTipsAvailable = true
            }
            this.roundTipsType = if (round) RoundingBehavior.RoundUp else RoundingBehavior.Exact
        }

        fun enablePayWithPoints(enabled: Boolean) = apply { this.isPayWithPointsAvailable = enabled }
        fun receiptEmail(receiptEmail: String?) = apply { this.receiptEmail = receiptEmail }
        fun receiptPhone(receiptPhone: String?) = apply { this.receiptPhone = receiptPhone }
        /**
         * A null, empty or whitespace-only ID is ignored and the previous value stays. A non-blank
         * ID that fails isValidInvoice throws InvalidParameterException, and a valid one is stored
         * untrimmed.
         */
        fun customTransactionId(customTransactionId: String?) = apply {
            if (customTransactionId != null && customTransactionId.trim().isNotEmpty()) {
                if (!customTransactionId.isValidInvoice()) {
                    throw InvalidParameterException("The CustomTransactionId must comply with the following regex: ${invoiceNumberPattern.pattern()}")
                }
                this.customTransactionId = customTransactionId
            }
        }

        @Throws(InvalidParameterException::class)
        fun build(): ClipPayment {
            return ClipPayment(this)
        }

        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeSerializable(amount)
            parcel?.writeInt(if (isContactlessAvailable) 1 else 0)
            parcel?.writeInt(if (isTipsAvailable) 1 else 0)
            parcel?.writeInt(if (roundTipsType == RoundingBehavior.RoundUp) 1 else 0)
            parcel?.writeInt(if (isPayWithPointsAvailable) 1 else 0)
            parcel?.writeString(receiptEmail)
            parcel?.writeString(receiptPhone)
            parcel?.writeString(customTransactionId)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Lets a Builder travel in a Parcel, rebuilt through the same setters.
         */
        companion object CREATOR : Parcelable.Creator<Builder> {
            override fun createFromParcel(parcel: Parcel): Builder {
                return Builder(parcel)
            }

            override fun newArray(size: Int): Array<Builder?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Values are read from the builder on every access
    val amount: BigDecimal
        get() = builder.amount
    val isContactlessAvailable: Boolean
        get() = builder.isContactlessAvailable
    val isTipsAvailable: Boolean
        get() = builder.isTipsAvailable
    val roundTipsType: RoundingBehavior
        get() = builder.roundTipsType
    val isPayWithPointsAvailable: Boolean
        get() = builder.isPayWithPointsAvailable
    val receiptEmail: String?
        get() = builder.receiptEmail
    val receiptPhone: String?
        get() = builder.receiptPhone
    val customTransactionId: String?
        get() = builder.customTransactionId

    companion object CREATOR : Parcelable.Creator<ClipPayment> {
        override fun createFromParcel(parcel: Parcel): ClipPayment {
            return ClipPayment(parcel)
        }

        override fun newArray(size: Int): Array<ClipPayment?> {
            return arrayOfNulls(size)
        }
    }
}
