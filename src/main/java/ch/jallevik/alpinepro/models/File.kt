package ch.jallevik.alpinepro.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

import kotlinx.android.parcel.Parcelize

/**
 * Parcelable. Its JSON keys are PascalCase, unlike the lowercase keys of the Collector models.
 */
@Parcelize
data class File(
    @field:Json(name = "Id") val id: Int,
    @field:Json(name = "FileName") val filename: String,
    @field:Json(name = "IsImage") val isImage: Boolean
) : Parcelable {
    companion object {
        /**
         * Reads what writeToParcel wrote, through the CREATOR that Parcelize generates (Kotlin
         * code cannot name it).
         */
        @Suppress("UNCHECKED_CAST")
        fun createFromParcel(parcel: Parcel) =
            (File::class.java.getField("CREATOR").get(null) as Parcelable.Creator<File>).createFromParcel(parcel)
    }
}
