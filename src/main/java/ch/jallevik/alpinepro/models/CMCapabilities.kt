/*
 * Wraps the list of collector groups that Moshi reads from the JSON groups key.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CMCapabilities(@field:Json(name="groups") val groups: List<CollectorGroup>)
