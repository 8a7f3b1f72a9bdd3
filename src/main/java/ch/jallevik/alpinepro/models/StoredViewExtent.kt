package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

// Holds a stored map view extent (viewport)
data class StoredViewExtent(
        @field:Json(name = "center") val center: List<Double>,
        @field:Json(name = "extent") val extent: List<Double>,
        @field:Json(name = "resolution") val resolution: Double,
        @field:Json(name = "rotation") val rotation: Double
)
