package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

/**
 * All keys are non-null, and type is an integer.
 */
data class CollectorAttribute(@Json(name="type") val type: Int,
                              @Json(name="geometry") val geometry: String,
                              @Json(name="title") val title: String,
                              @Json(name="section") val section: String,
                              @Json(name="properties") val properties: List<CollectorProperty>)
