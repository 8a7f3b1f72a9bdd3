/*
 * Bundles mutable lists of request events and message formats; both lists are nullable, so callers
 * must check each one before use.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSRequestData(
    @field:Json(name = "events") val events: MutableList<SOSRequestEvents>?,
    @field:Json(name = "messages") val messages: MutableList<SOSMessageFormat>?,
)
