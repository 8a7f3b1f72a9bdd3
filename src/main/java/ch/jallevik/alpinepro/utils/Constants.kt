/*
 * Holds the backend addresses and date formats; BASE_URL reads its system property on every
 * access, falling back to the default.
 */
package ch.jallevik.alpinepro.utils

val BASE_URL: String get() = System.getProperty("alpinepro.backend") ?: "https://rest.backend.example/"
const val GIS_MAP_BASE_URL = "https://gis.backend.example/"
/**
 * Two %s slots, filled in order by String.format.
 */
val SERVER_IMAGE_URL: String get() = BASE_URL + "/%s/mobile/Resource/Download/%s"
const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
const val SERVER_DATE_FORMAT_UPDATE_TASK = "dd.MM.yyyy.HH:mm"
const val DISPLAY_TIME_DATE_FORMAT = "dd MMM yyyy HH:mm"
const val SECRET_KEY = "SECRET_KEY_PLACEHOLDER"
