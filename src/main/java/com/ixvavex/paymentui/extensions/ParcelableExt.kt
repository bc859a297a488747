/*
 * Parcelable helpers: build a Creator from a lambda, and read an optional value that follows a
 * marker string.
 */
package com.ixvavex.paymentui.extensions

import android.os.Parcel
import android.os.Parcelable

inline fun <reified T : Parcelable> createParcel(
    crossinline createFromParcel: (Parcel) -> T?
): Parcelable.Creator<T> =
    object : Parcelable.Creator<T> {
        override fun createFromParcel(source: Parcel): T? = createFromParcel(source)

        override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)

    }

// A null marker string means no value follows in the parcel.
fun <T : Parcelable?> Parcel.readParcelable(creator: Parcelable.Creator<T>) = if (readString() != null) {
    // readString has already consumed the marker, so the creator starts reading at the value
    // itself.
    creator.createFromParcel(this)
} else null
