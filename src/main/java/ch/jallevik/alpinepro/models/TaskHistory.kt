/*
 * Records one history entry for a task, with user name, timestamp and an integer action type, read
 * from JSON and passed between components as a Parcelable. Both strings are written directly, and
 * the nullable type uses a presence int ahead of its value, mirrored by createFromParcel in the
 * same order.
 */
package ch.jallevik.alpinepro.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

data class TaskHistory(
    @field:Json(name = "UserName")
    val username: String?,
    @field:Json(name = "TimeStamp")
    val timestamp: String?,
    @field:Json(name = "ActionType")
    val type: Int?,
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<TaskHistory> {
        override fun createFromParcel(parcel: Parcel): TaskHistory {
            return TaskHistory(
                parcel.readString(),
                      parcel.readString(),
                      if (parcel.readInt() != 0) parcel.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<TaskHistory?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(username)
            writeString(timestamp)
            // A present type is written as flag 1 followed by its value; a null type as a single 0
            writeInt(if (type != null) {
                writeInt(1)
                type
            } else {
                0
            })
        }
    }
}
