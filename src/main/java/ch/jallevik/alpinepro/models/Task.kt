/*
 * Holds one task as read from JSON keys such as Id, DoneBy and Lat, and carries it between Android
 * components as a Parcelable. writeToParcel lays the fields out in constructor order, and
 * CREATOR.createFromParcel reads them back in that same order, so the two must always be changed
 * together. Nested responsible models, comments, files and history entries are written by their
 * own writeToParcel and rebuilt by their own creators inside the same parcel stream. Nullable
 * nested objects and lists are preceded by a presence int that tells the reader whether more data
 * follows.
 */
package ch.jallevik.alpinepro.models

import android.os.Parcel
import android.os.Parcelable

import com.squareup.moshi.Json

/**
 * Latitude and longitude stay strings and priority and taskState stay plain ints; nothing here
 * converts or range-checks them.
 */
data class Task(
    @field:Json(name = "Id") val id: String,
    @field:Json(name = "Description") var description: String?,
    @field:Json(name = "ResponsibleModel") var responsibleModel: ResponsibleModel?,
    @field:Json(name = "DueDate") var dueDate: String?,
    @field:Json(name = "CreationDate") val creationDate: String,
    @field:Json(name = "Creator") val creator: String,
    @field:Json(name = "DoneBy") val completedBy: ResponsibleModel?,
    @field:Json(name = "Tags") var tags: String,
    @field:Json(name = "Lat") var latitude: String?,
    @field:Json(name = "Lng") var longitude: String?,
    @field:Json(name = "Comments") val comments: MutableList<Comment>?,
    @field:Json(name = "Files") var files: List<File>?,
    @field:Json(name = "Priority") var priority: Int,
    @field:Json(name = "TaskState") var taskState: Int,
    @field:Json(name = "History") var history: List<TaskHistory>?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Task> {
        override fun createFromParcel(parcel: Parcel): Task {
            // Arguments must follow writeToParcel's write order exactly; the `as String` casts
            // assume id, creationDate, creator and tags were written non-null, which their
            // non-null property types ensure.
            return Task(
                parcel.readString() as String,
                parcel.readString(),
                if (parcel.readInt() != 0) ResponsibleModel.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString() as String,
                parcel.readString() as String,
                if (parcel.readInt() != 0) ResponsibleModel.CREATOR.createFromParcel(parcel) else null,
                parcel.readString() as String,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // The count written after the presence flag sizes the list; for example, two
                    // comments are stored as 1, then 2, then two Comment records.
                    val size = parcel.readInt()
                    MutableList(size) { Comment.createFromParcel(parcel) }
                } else null,
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    List(size) { File.createFromParcel(parcel) }
                } else null,
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    List(size) { TaskHistory.createFromParcel(parcel) }
                } else null
            )
        }

        /**
         * Supplies an array for Parcelable array unmarshalling, with every slot starting as null.
         */
        override fun newArray(size: Int): Array<Task?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero means the parcel holds no file descriptors or other special contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(description)
            // Nullable values are preceded by a flag: 1 when present, 0 when null
            if (responsibleModel != null) {
                writeInt(1)
                responsibleModel!!.writeToParcel(parcel, 0)
            } else {
                writeInt(0)
            }
            writeString(dueDate)
            writeString(creationDate)
            writeString(creator)
            if (completedBy != null) {
                writeInt(1)
                completedBy.writeToParcel(parcel, 0)
            } else {
                writeInt(0)
            }
            writeString(tags)
            writeString(latitude)
            writeString(longitude)
            // Lists use the same flag, then their size, then each element; a null list is a lone
            // 0, so the reader skips the size read.
            if (comments != null) {
                parcel.writeInt(1)
                writeInt(comments.size)
                comments.forEach { comment: Comment ->
                    comment.writeToParcel(
                        parcel,
                        0
                    )
                }
            } else {
                parcel.writeInt(0)
            }
            if (files != null) {
                parcel.writeInt(1)
                writeInt(files!!.size)
                files!!.forEach { file: File ->
                    file.writeToParcel(
                        parcel,
                        0
                    )
                }
            } else {
                parcel.writeInt(0)
            }
            writeInt(priority)
            writeInt(taskState)
            if (history != null) {
                parcel.writeInt(1)
                writeInt(history!!.size)
                history!!.forEach { taskHistory: TaskHistory ->
                    taskHistory.writeToParcel(
                        parcel,
                        0
                    )
                }
            } else {
                parcel.writeInt(0)
            }
        }
    }
}
