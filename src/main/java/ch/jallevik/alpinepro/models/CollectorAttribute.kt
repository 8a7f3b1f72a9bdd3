/*
 * Holds one collector attribute that Moshi reads from lowercase JSON keys. Its geometry, title and
 * section are plain strings, and properties nests a list of CollectorProperty values.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CollectorAttribute(@field:Json(name="type") val type: Int,
                              @field:Json(name="geometry") val geometry: String,
                              @field:Json(name="title") val title: String,
                              @field:Json(name="section") val section: String,
                              @field:Json(name="properties") val properties: List<CollectorProperty>)
