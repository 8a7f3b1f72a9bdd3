package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

// Holds the enabled layers and the stored map view extent.
data class StoredCapabilities(
        @field:Json(name = "extent") val currentExtent: StoredViewExtent?,
        @field:Json(name = "layers") val enabledLayers: List<String>
)
