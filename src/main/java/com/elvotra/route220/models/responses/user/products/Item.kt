/*
 * Product item that can be passed through an Android Parcel; writeToParcel and CREATOR must read
 * and write the fields in the same order.
 */
package com.elvotra.route220.models.responses.user.products

import android.os.Parcel
import android.os.Parcelable

data class Item(
    val cost: Int?,
    val desc: String?,
    val id: Int,
    val points: Int?,
    val title: String?
) : Parcelable {
    /**
     * Nullable Ints use writeValue so that a null value survives the round trip; id uses writeInt
     * because it is never null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(cost)
        dest.writeString(desc)
        dest.writeInt(id)
        dest.writeValue(points)
        dest.writeString(title)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Item> {
        /**
         * Reads the fields back in write order: cost, desc, id, points, title.
         */
        override fun createFromParcel(source: Parcel): Item = Item(
            source.readValue(Int::class.java.classLoader) as Int?, source.readString(), source.readInt(),
            source.readValue(Int::class.java.classLoader) as Int?, source.readString()
        )

        override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
    }
}
