/*
 * Holds an id, name and type parsed by Moshi, and implements Parcelable so Android components can
 * pass it along, writing and reading it back one field at a time.
 */
package ch.jallevik.alpinepro.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

/**
 * The JSON key "Name" fills name.
 */
data class ResponsibleModel (
        @field:Json(name = "Id")
        val id: Int,
        @field:Json(name = "Name")
        val name: String,
        @field:Json(name = "Type")
        val type: Int
) : Parcelable {
        companion object CREATOR : Parcelable.Creator<ResponsibleModel> {
                /**
                 * Reads int, string, int in the same order writeToParcel writes them, so changing
                 * either side's order would give fields the wrong values; the !! throws if the
                 * read string is null.
                 */
                override fun createFromParcel(parcel: Parcel): ResponsibleModel {
                        return ResponsibleModel(
                                parcel.readInt(),
                                parcel.readString()!!,
                                parcel.readInt()
                        )
                }

                override fun newArray(size: Int): Array<ResponsibleModel?> {
                        return arrayOfNulls(size)
                }
        }

        /**
         * Writes id, name, type; createFromParcel depends on exactly this order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(id)
                parcel.writeString(name)
                parcel.writeInt(type)
        }

        /**
         * Zero: no special contents such as file descriptors.
         */
        override fun describeContents(): Int {
                return 0
        }
}
