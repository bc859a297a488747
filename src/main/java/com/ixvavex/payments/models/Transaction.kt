/*
 * Models a payment transaction that Gson fills from JSON through the SerializedName keys and that
 * Android components pass to each other as a Parcelable. The companion builds one from a
 * PaymentTransaction with fixed values for fields that have no source. CREATOR passes each
 * incoming parcel to the secondary constructor, which must read the fields in exactly the order
 * writeToParcel writes them. Nullable enums and the operations array are preceded by an int flag
 * that tells the reader whether a value follows. equals compares every field, while hashCode uses
 * only operations.
 */
package com.ixvavex.payments.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.ixvavex.payments.models.payment.external.CardType
import com.ixvavex.payments.models.payment.external.Installment
import com.ixvavex.payments.models.payment.external.PaymentTransaction
import com.ixvavex.payments.models.transaction.TransactionOperation
import com.ixvavex.payments.models.transaction.TransactionStatus
import com.ixvavex.payments.models.transaction.WalletType
import java.math.BigDecimal
import java.util.Calendar

/**
 * operations is an array, which != compares by reference, so equals and hashCode are written out
 * below instead of the generated ones.
 */
data class Transaction(
    @SerializedName("id")
    val transactionId: String?,

    @SerializedName("merchant_id")
    val merchandId: String,

    @SerializedName("base_amount")
    val baseAmount: BigDecimal,

    @SerializedName("receipt_no")
    val receiptNumber: String,

    @SerializedName("last4")
    val cardLast4: String,

    @SerializedName("card_brand")
    val cardType: CardType,

    @SerializedName("amount")
    val amount: BigDecimal,

    @SerializedName("currency")
    val currencyType: String,

    @SerializedName("date")
    val createdDate: Calendar,

    @SerializedName("cashier")
    val cashier: String,

    @SerializedName("tip")
    val tip: BigDecimal?,

    @SerializedName("term")
    val installment: Installment?,

    @SerializedName("status")
    val status: TransactionStatus,

    @SerializedName("signature_url")
    val signatureUrl: String?,

    @SerializedName("merch_inv_id")
    val invoiceNumber: String?,

    @SerializedName("wallet_txn_amount")
    var walletAmount: BigDecimal?,

    @SerializedName("wallet_type")
    val walletType: WalletType?,

    @SerializedName("wallet_sub_type")
    val walletSubType: String?,

    @SerializedName("longitude")
    val longitude: String?,

    @SerializedName("latitude")
    val latitude: String?,

    @SerializedName("operations")
    val operations: Array<TransactionOperation>?
) : Parcelable {

    /**
     * Returns amount unchanged, with no tip added, so the result is whatever total was put into
     * amount.
     */
    fun totalAmount(): BigDecimal = amount

    companion object {
        /**
         * With a null paymentTransaction the result has a null id, zero amounts and an empty
         * receipt number. Fields with no source always get fixed values: empty strings,
         * CardType.UNKNOWN, currency "MX", the current time, status Paid and a zero wallet amount.
         */
        fun paymentTransToTransaction(paymentTransaction: PaymentTransaction?, invoiceId: String?) = Transaction(
            paymentTransaction?.transactionId,
            "",
            paymentTransaction?.amount ?: BigDecimal.ZERO,
            paymentTransaction?.receiptId ?: "",
            "",
            CardType.UNKNOWN,
            paymentTransaction?.totalAmount ?: BigDecimal.ZERO,
            "MX",
            Calendar.getInstance(),
            "",
            paymentTransaction?.tipAmount,
            paymentTransaction?.installment,
            TransactionStatus.Paid,
            "",
            invoiceId,
            BigDecimal.ZERO,
            null,
            "",
            paymentTransaction?.location?.longitude.toString(),
            paymentTransaction?.location?.latitude.toString(),
            null
        )

        /**
         * JvmField exposes CREATOR as a static field, which is where Android's Parcelable
         * machinery looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Transaction> = object : Parcelable.Creator<Transaction> {
            override fun createFromParcel(source: Parcel): Transaction = Transaction(source)

            override fun newArray(size: Int): Array<Transaction?> = arrayOfNulls(size)
        }
    }

    // region == Parcelable ==

    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readSerializable() as BigDecimal,
        source.readString(),
        source.readString(),
        CardType.valueOf(source.readString()),
        source.readSerializable() as BigDecimal,
        source.readString(),
        source.readSerializable() as Calendar,
        source.readString(),
        source.readSerializable() as BigDecimal?,
        if (source.readInt() != 0) Installment.valueOf(source.readString()) else null,
        TransactionStatus.valueOf(source.readString()),
        source.readString(),
        source.readString(),
        source.readSerializable() as BigDecimal?,
        if (source.readInt() != 0) WalletType.valueOf(source.readString()) else null,
        source.readString(),
        source.readString(),
        source.readString(),
        // operations are stored as a count followed by each enum name
        if (source.readInt() != 0) Array(source.readInt()) {
            // The first readInt is the presence flag and the second is the count. Array runs this
            // lambda once per index in order, so flag 1 and count 2 consume the next two strings.
            TransactionOperation.valueOf(source.readString())
        } else null
    )

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Writes must keep the order the Parcel constructor reads in. A new field has to be added at
     * the same position in both places, or every later read is shifted.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(transactionId)
            writeString(merchandId)
            // BigDecimal and Calendar are written as Serializable and cast back after
            // readSerializable.
            writeSerializable(baseAmount)
            writeString(receiptNumber)
            writeString(cardLast4)
            // Enums go by name and are restored with valueOf, which throws if the name is not a
            // constant of the current enum.
            writeString(cardType.name)
            writeSerializable(amount)
            writeString(currencyType)
            writeSerializable(createdDate)
            writeString(cashier)
            // tip may be null. writeSerializable stores null and readSerializable returns it, so
            // no flag is needed here.
            writeSerializable(tip)
            // Writes 1 and then the name, or only 0. The constructor checks the flag before
            // reading a name.
            installment?.let {
                writeInt(1)
                writeString(installment.name)
            } ?: writeInt(0)
            writeString(status.name)
            writeString(signatureUrl)
            writeString(invoiceNumber)
            writeSerializable(walletAmount)
            walletType?.let {
                writeInt(1)
                writeString(walletType.name)
            } ?: writeInt(0)
            writeString(walletSubType)
            writeString(longitude)
            writeString(latitude)
            // For two operations this writes 1, 2 and then two names. Null writes only 0.
            operations?.let {
                writeInt(1)
                writeInt(it.size)
                it.forEach { operation -> writeString(operation.name) }
            } ?: writeInt(0)
        }
    }

    /**
     * Two transactions are equal only when every field matches, with operations compared element by
     * element or both null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any other runtime class before the cast.
        if (javaClass != other?.javaClass) return false

        other as Transaction

        if (transactionId != other.transactionId) return false
        if (merchandId != other.merchandId) return false
        // BigDecimal equality includes scale, so 1.0 and 1.00 count as different amounts.
        if (baseAmount != other.baseAmount) return false
        if (receiptNumber != other.receiptNumber) return false
        if (cardLast4 != other.cardLast4) return false
        if (cardType != other.cardType) return false
        if (amount != other.amount) return false
        if (currencyType != other.currencyType) return false
        // Calendar equality also compares settings such as the time zone, not only the instant.
        if (createdDate != other.createdDate) return false
        if (cashier != other.cashier) return false
        if (tip != other.tip) return false
        if (installment != other.installment) return false
        if (status != other.status) return false
        if (signatureUrl != other.signatureUrl) return false
        if (invoiceNumber != other.invoiceNumber) return false
        if (walletAmount != other.walletAmount) return false
        if (walletType != other.walletType) return false
        if (walletSubType != other.walletSubType) return false
        if (longitude != other.longitude) return false
        if (latitude != other.latitude) return false
        // contentEquals is used because != on arrays would compare references.
        if (operations != null) {
            if (other.operations == null) return false
            if (!operations.contentEquals(other.operations)) return false
        } else if (other.operations != null) return false

        return true
    }

    /**
     * Only operations contributes, so every transaction with null operations hashes to 0. Equal
     * transactions still hash alike, because equals requires equal operations contents.
     */
    override fun hashCode(): Int {
        return operations?.contentHashCode() ?: 0
    }

    // endregion
}
