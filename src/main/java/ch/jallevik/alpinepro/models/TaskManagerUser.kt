/*
 * Holds one task manager user, mapped by Moshi from JSON keys that start with a capital letter.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class TaskManagerUser(
    @field:Json(name = "Id") val id: Long,
    @field:Json(name = "FirstName") val firstName: String,
    @field:Json(name = "LastName") val lastName: String,
    @field:Json(name = "Email") val email: String
) {
    /**
     * Joins the two names with one space, so an empty first name leaves a leading space.
     */
    val name: String get() = "$firstName $lastName"
}
