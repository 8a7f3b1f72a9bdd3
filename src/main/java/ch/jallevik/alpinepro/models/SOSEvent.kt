/*
 * Moshi-mapped record pairing an event timestamp with an optional location and message format.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSEvent(
    @field:Json(name = "timestamp") var timestamp: Long,
    @field:Json(name = "location") var location: SOSLocation?,
    @field:Json(name = "message") var message: SOSMessageFormat?
)
