/*
 * Holds one transaction summary, mapped from JSON keys by Gson's SerializedName and passed between
 * Android components as a Parcelable. writeToParcel writes the fields in a fixed order, and
 * CREATOR reads them back in that same order. Enums travel as their constant names, and each
 * nullable enum is preceded by an int flag. toDetail turns the summary into a full Transaction.
 */
package com.ixvavex.payments.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.ixvavex.payments.models.payment.external.CardType
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.transaction.TransactionStatus
import com.ixvavex.payments.models.transaction.WalletType
import java.math.BigDecimal
import java.util.Calendar

data class BasicTransaction(
        @SerializedName("receipt_no")
        val receiptNumber: String,
        @SerializedName("last4")
        val cardLast4: String,
        @SerializedName("card_brand")
        val cardType: CardType,
        @SerializedName("amount")
        val amount: BigDecimal,
        @SerializedName("date_utc")
        val createdDate: Calendar,
        @SerializedName("cashier")
        val cashier: String,
        @SerializedName("merch_inv_id")
        val invoiceNumber: String?,
        @SerializedName("term")
        val installment: Installment?,
        @SerializedName("tip")
        val tip: BigDecimal?,
        @SerializedName("status")
        val status: TransactionStatus,
        @SerializedName("wallet_type")
        val walletType: WalletType?,
        @SerializedName("wallet_sub_type")
        val walletSubType: String?
) : Parcelable {
        /**
         * Returns amount unchanged; tip is not added to it.
         */
        fun totalAmount() = amount

        /**
         * Builds a Transaction with baseAmount set equal to amount. The installment field is
         * not passed on, so it is lost here; what a summary lacks is empty, null or "MX".
         */
        fun toDetail() = Transaction(
                transactionId = null,
                merchandId = "",
                currencyType = "MX",
                installment = null,
                signatureUrl = null,
                walletAmount = null,
                longitude = null,
                latitude = null,
                operations = null,
                amount = amount,
                receiptNumber = receiptNumber,
                cardLast4 = cardLast4,
                cardType = cardType,
                baseAmount = amount,
                createdDate = createdDate,
                cashier = cashier,
                tip = tip,
                status = status,
                invoiceNumber = invoiceNumber,
                walletType = walletType,
                walletSubType = walletSubType
        )

        override fun describeContents(): Int = 0

        /**
         * The order of writes here must match the order of reads in createFromParcel exactly;
         * reordering one side alone shifts every later field.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(receiptNumber)
                parcel.writeString(cardLast4)
                // Stored by name and restored with valueOf, which throws IllegalArgumentException
                // if the name is not a constant of the enum.
                parcel.writeString(cardType.name)
                // BigDecimal and Calendar are both Serializable, so they go through Java
                // serialization rather than a typed Parcel method.
                parcel.writeSerializable(amount)
                parcel.writeSerializable(createdDate)
                parcel.writeString(cashier)
                // writeString accepts null and readString returns it, so this nullable field needs
                // no presence flag.
                parcel.writeString(invoiceNumber)
                // Writes 1 then the name, or 0 alone when null; for example, a null installment
                // writes only 0, and the reader then skips readString.
                installment?.also {
                        parcel.writeInt(1)
                        parcel.writeString(it.name)
                } ?: parcel.writeInt(0)
                // writeSerializable accepts null, and the reader casts the result to BigDecimal?
                // to match.
                parcel.writeSerializable(tip)
                parcel.writeString(status.name)
                walletType?.also {
                        parcel.writeInt(1)
                        parcel.writeString(it.name)
                } ?: parcel.writeInt(0)
                parcel.writeString(walletSubType)
        }

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<BasicTransaction> = object : Parcelable.Creator<BasicTransaction> {
                        override fun createFromParcel(parcel: Parcel): BasicTransaction {
                                // Each !! throws NullPointerException if a required string reads
                                // back as null.
                                return BasicTransaction(
                                        receiptNumber = parcel.readString()!!,
                                        cardLast4 = parcel.readString()!!,
                                        cardType = CardType.valueOf(parcel.readString()!!),
                                        amount = parcel.readSerializable() as BigDecimal,
                                        createdDate = parcel.readSerializable() as Calendar,
                                        cashier = parcel.readString()!!,
                                        invoiceNumber = parcel.readString(),
                                        installment = if (parcel.readInt() != 0) Installment.valueOf(parcel.readString()!!) else null,
                                        tip = parcel.readSerializable() as BigDecimal?,
                                        status = TransactionStatus.valueOf(parcel.readString()!!),
                                        walletType = if (parcel.readInt() != 0) WalletType.valueOf(parcel.readString()!!) else null,
                                        walletSubType = parcel.readString()
                                )
                        }

                        override fun newArray(size: Int): Array<BasicTransaction?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
