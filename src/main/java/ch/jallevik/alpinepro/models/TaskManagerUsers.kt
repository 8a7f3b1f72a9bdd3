/*
 * Wraps the user list that Moshi reads from the JSON key List.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class TaskManagerUsers(
    @field:Json(name = "List") var users: List<TaskManagerUser>
)
