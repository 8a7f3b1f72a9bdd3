/*
 * Wraps a mutable task list that Moshi reads from the JSON key Tasks.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class Tasks(
    @field:Json(name = "Tasks") val tasks: MutableList<Task>
)
