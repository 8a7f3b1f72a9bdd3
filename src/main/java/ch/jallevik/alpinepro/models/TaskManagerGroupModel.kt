/*
 * Maps a JSON group with Id, Name and Members keys to a named list of users.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class TaskManagerGroupModel(
    @field:Json(name = "Id")
    val id: Long,
    @field:Json(name = "Name")
    val name: String,
    @field:Json(name = "Members")
    val members: List<TaskManagerUser>
)
