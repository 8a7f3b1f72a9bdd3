/*
 * Moshi-mapped attachment file path, plus a flag for its sync state.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSMessageAttachment(
    @field:Json(name = "filepath") var filepath: String,
    @field:Json(name = "isSynced") var isSynced: Boolean
)
