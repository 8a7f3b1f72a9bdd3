package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * Only timestamp is non-null; location and message may be null.
 */
data class SOSEvent(
    @Json(name = "timestamp") var timestamp: Long,
    @Json(name = "location") var location: SOSLocation?,
    @Json(name = "message") var message: SOSMessageFormat?
)
