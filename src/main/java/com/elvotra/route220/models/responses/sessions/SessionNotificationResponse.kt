/*
 * Holds a session notification's date, message and title, and implements Parcelable so it can be
 * written to a Parcel and rebuilt from one.
 */
package com.elvotra.route220.models.responses.sessions

import android.os.Parcel
import android.os.Parcelable

data class SessionNotificationResponse (
    val date : String?,
    val message: String?,
    val title: String?
) : Parcelable {
    /**
     * Reads the three strings in the same order writeToParcel writes them (date, message, title);
     * changing one order without the other would put values in the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(message)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SessionNotificationResponse> {
        override fun createFromParcel(parcel: Parcel): SessionNotificationResponse {
            return SessionNotificationResponse(parcel)
        }

        override fun newArray(size: Int): Array<SessionNotificationResponse?> {
            return arrayOfNulls(size)
        }
    }
}
