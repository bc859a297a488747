/*
 * Carries one transaction's details between Android components by flattening them into a Parcel
 * and rebuilding them from it. writeToParcel writes the fields in a fixed order, and the nested
 * Creator reads them back in that same order, so the two must always change together. Enum fields
 * travel as their constant names, and amounts and the date travel as serializable objects. A
 * nullable enum or Location is preceded by an int flag: 1 when present, 0 when absent. The
 * companion's CREATOR exposes the Creator where Android's parcel machinery looks for it.
 */
package com.ixvavex.payments.models.transaction

import android.os.Parcel
import android.os.Parcelable
import com.ixvavex.common.extensions.monthDayYearTimeFormat
import com.ixvavex.payments.models.Location
import com.ixvavex.payments.models.payment.external.CardType
import java.math.BigDecimal
import java.util.Date

/**
 * Represents a transaction.
 */
data class ClipTransaction(

    /**
     * receipt number of the transaction.
     */
    val receiptNumber: String,

    /**
     * amount of the transaction.
     */
    val amount: BigDecimal,

    /**
     * tip amount of the transaction.
     */
    val tip: BigDecimal?,

    /**
     * total amount of the transaction.
     */
    val totalAmount: BigDecimal,

    /**
     * card type of the transaction.
     */
    val cardType: CardType,

    /**
     * last four digits of the card number.
     */
    val last4: String,

    /**
     * installments of the transaction.
     */
    val installment: String?,

    /**
     * Wallet amount of the transaction.
     */
    val walletAmount: BigDecimal?,

    /**
     * Wallet type of the transaction.
     */
    val walletType: WalletType?,

    /**
     * Wallet sub type of the transaction.
     */
    val walletSubType: String?,

    /**
     * Merchant invoice ID of the transaction.
     */
    val merchantInvoiceId: String?,

    /**
     * status of the transaction.
     */
    val status: TransactionStatus,

    /**
     * Currency of the transaction.
     */
    val currency: String,

    /**
     * Payment date of the transaction.
     */
    val paymentDate: Date,

    /**
     * Location of the transaction.
     */
    val location: Location?

) : Parcelable {

    /**
     * Replaces the data class default with a multi-line dump that shows the enum names and the
     * payment date in month-day-year-time form instead of the raw Date.
     */
    override fun toString(): String {
        return "ClipTransaction(\n" +
                "receiptNumber='$receiptNumber', \n" +
                "amount=$amount, \n" +
                "tip=$tip, \n" +
                "totalAmount=$totalAmount, \n" +
                "cardType='${cardType.name}', \n" +
                "last4='$last4', \n" +
                "installment=$installment, \n" +
                "walletAmount=$walletAmount, \n" +
                "walletType=$walletType, \n" +
                "walletSubType=$walletSubType, \n" +
                "merchantInvoiceId=$merchantInvoiceId, \n" +
                "status='${status.name}', \n" +
                "currency='$currency', \n" +
                "paymentDate='${paymentDate.monthDayYearTimeFormat()}'\n" +
                "location='$location'\n" +
                ")"
    }

    /**
     * Returns 0 because none of the written fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(receiptNumber)
        parcel.writeSerializable(amount)
        // The tip may be null; readSerializable then gives null back, which is why the reader
        // casts it to BigDecimal?.
        parcel.writeSerializable(tip)
        parcel.writeSerializable(totalAmount)
        // The reader rebuilds this with CardType.valueOf, which throws IllegalArgumentException
        // when no constant has the written name.
        parcel.writeString(cardType.name)
        parcel.writeString(last4)
        parcel.writeString(installment)
        parcel.writeSerializable(walletAmount)
        // The flag tells the reader whether a name follows. For example, a null walletType writes
        // only 0, and the reader moves straight on to walletSubType.
        if (walletType != null) {
            parcel.writeInt(1)
            parcel.writeString(walletType.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(walletSubType)
        parcel.writeString(merchantInvoiceId)
        parcel.writeString(status.name)
        parcel.writeString(currency)
        parcel.writeSerializable(paymentDate)
        if (location != null) {
            parcel.writeInt(1)
            // Location writes its own fields inline, and the reader hands the same parcel to
            // Location.CREATOR, so Location's write and read must use the same fields in the same
            // order.
            location.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<ClipTransaction> {
        /**
         * Each read must match the write at the same position in writeToParcel. One missing or
         * extra read shifts every read after it.
         */
        override fun createFromParcel(parcel: Parcel): ClipTransaction =
            ClipTransaction(
                receiptNumber = parcel.readString(),
                amount = parcel.readSerializable() as BigDecimal,
                tip = parcel.readSerializable() as BigDecimal?,
                totalAmount = parcel.readSerializable() as BigDecimal,
                cardType = CardType.valueOf(parcel.readString()),
                last4 = parcel.readString(),
                installment = parcel.readString(),
                walletAmount = parcel.readSerializable() as BigDecimal?,
                walletType = if (parcel.readInt() != 0) WalletType.valueOf(parcel.readString()) else null,
                walletSubType = parcel.readString(),
                merchantInvoiceId = parcel.readString(),
                status = TransactionStatus.valueOf(parcel.readString()),
                currency = parcel.readString(),
                paymentDate = parcel.readSerializable() as Date,
                location = if (parcel.readInt() != 0) Location.CREATOR.createFromParcel(parcel) else null
            )

        /**
         * Android uses this to allocate an array of the given size, with every slot still null.
         */
        override fun newArray(size: Int): Array<ClipTransaction?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClipTransaction> = Creator()
    }
}
