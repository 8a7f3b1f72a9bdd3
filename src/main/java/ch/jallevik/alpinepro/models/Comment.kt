/*
 * Moshi model for a task comment, read from capitalized JSON keys, that Parcelize makes Parcelable
 * so it can pass through a Parcel; creationDate stays the raw string.
 */
package ch.jallevik.alpinepro.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Comment (
    @field:Json(name="Id") val id: String,
    @field:Json(name="TaskId") val taskId: String,
    @field:Json(name="Description") val description: String,
    @field:Json(name="CreatorText") val creator: String,
    @field:Json(name="CreationDate") val creationDate: String
) : Parcelable {
    /**
     * createFromParcel looks up the static CREATOR field by reflection and casts it unchecked, so
     * it throws if that field is absent.
     */
    companion object {
        /**
         * Reads what writeToParcel wrote, through the CREATOR that Parcelize generates (Kotlin
         * code cannot name it).
         */
        @Suppress("UNCHECKED_CAST")
        fun createFromParcel(parcel: Parcel) =
            (Comment::class.java.getField("CREATOR").get(null) as Parcelable.Creator<Comment>).createFromParcel(parcel)
    }
}
