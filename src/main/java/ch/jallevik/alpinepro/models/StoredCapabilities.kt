package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

// Holds the enabled layers and the stored map view extent.
data class StoredCapabilities(
        @Json(name = "extent") val currentExtent: StoredViewExtent?,
        @Json(name = "layers") val enabledLayers: List<String>
)
