package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

// Holds a stored map view extent (viewport)
data class StoredViewExtent(
        @Json(name = "center") val center: List<Double>,
        @Json(name = "extent") val extent: List<Double>,
        @Json(name = "resolution") val resolution: Double,
        @Json(name = "rotation") val rotation: Double
)
