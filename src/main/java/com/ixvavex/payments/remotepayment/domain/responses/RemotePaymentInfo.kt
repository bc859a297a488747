/*
 * Holds a remote payment request's details as a Parcelable so it can be passed between Android
 * components. Here message and email are required, and amount is written first. A Parcel is read
 * by position, so writeToParcel and createFromParcel must keep the same field order.
 */
package com.ixvavex.payments.remotepayment.domain.responses

import android.os.Parcel
import android.os.Parcelable

import java.math.BigDecimal
import java.util.Date

data class RemotePaymentInfo(
        val amount: BigDecimal,
        val message: String,
        val customerEmail: String,
        val requestCode: String,
        val status: RemotePaymentStatus,
        val createdDate: Date,
        val expirationDate: Date,
        val link: String? = null
) : Parcelable {
        companion object CREATOR : Parcelable.Creator<RemotePaymentInfo> {
                /**
                 * Reads fields in writeToParcel's order; valueOf rebuilds the status from its
                 * constant name and throws on an unknown name.
                 */
                override fun createFromParcel(parcel: Parcel) =
                        RemotePaymentInfo(
                                amount = parcel.readSerializable() as BigDecimal,
                                message = parcel.readString(),
                                customerEmail = parcel.readString(),
                                requestCode = parcel.readString(),
                                status = RemotePaymentStatus.valueOf(parcel.readString()),
                                createdDate = parcel.readSerializable() as Date,
                                expirationDate = parcel.readSerializable() as Date,
                                link = parcel.readString()
                        )

                override fun newArray(size: Int): Array<RemotePaymentInfo?> {
                        return arrayOfNulls(size)
                }
        }

        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeSerializable(amount)
                parcel.writeString(message)
                parcel.writeString(customerEmail)
                parcel.writeString(requestCode)
                // Writes the status name so that createFromParcel can look it up with valueOf.
                parcel.writeString(status.name)
                parcel.writeSerializable(createdDate)
                parcel.writeSerializable(expirationDate)
                // link is the only optional field; a null written here is read back as null.
                parcel.writeString(link)
        }
}
