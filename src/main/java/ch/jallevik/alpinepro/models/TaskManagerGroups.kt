/*
 * Wraps the group list found under the JSON key List.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class TaskManagerGroups (
    @field:Json(name = "List")
    var groups: List<TaskManagerGroupModel>
)
