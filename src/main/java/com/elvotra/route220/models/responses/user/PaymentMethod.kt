/*
 * Describes a payment method that can be passed between Android components as a Parcelable.
 * writeToParcel writes the fields in a fixed order. The Parcel constructor reads them back in that
 * same order through the main constructor, so the type-based subtype rule is applied again when
 * the object is restored.
 */
package com.elvotra.route220.models.responses.user

import android.os.Parcel
import android.os.Parcelable

class PaymentMethod : Parcelable {
    val favourite: Boolean

    val imageUrl: String?
    val name: String?
    var subtype: String? = null
    val token: String?
    var type: String? = "Paypal"
    var isSelected = false

    // A Paypal payment method always has the subtype Paypal.
    constructor(favourite: Boolean,
                imageUrl: String?,
                name: String?,
                subtype: String?,
                token: String?,
                type: String?,
                selected: Boolean = false) {
        this.favourite = favourite
        this.imageUrl = imageUrl
        this.name = name
        this.subtype = subtype
        this.token = token
        this.type = type
        this.isSelected = selected

        if (this.type == "Paypal") this.subtype = "Paypal"
    }

    /**
     * Reads must follow writeToParcel's order exactly, because the values carry no field names.
     * Reordering either side would shift values into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
            parcel.readByte() != 0.toByte(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans travel as one byte, 1 or 0, which the Parcel constructor turns back into a
        // Boolean by comparing against zero.
        parcel.writeByte(if (favourite) 1 else 0)
        parcel.writeString(imageUrl)
        parcel.writeString(name)
        parcel.writeString(subtype)
        parcel.writeString(token)
        parcel.writeString(type)
        parcel.writeByte(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentMethod> {
        override fun createFromParcel(parcel: Parcel): PaymentMethod {
            return PaymentMethod(parcel)
        }

        override fun newArray(size: Int): Array<PaymentMethod?> {
            return arrayOfNulls(size)
        }
    }
}
