package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class TaskManagerUser(
    @Json(name = "Id") val id: Long,
    @Json(name = "FirstName") val firstName: String,
    @Json(name = "LastName") val lastName: String,
    @Json(name = "Email") val email: String
)
