package ch.jallevik.alpinepro.utils

const val BASE_URL = "https://rest.backend.example/"
const val GIS_MAP_BASE_URL = "https://gis.backend.example/"
/**
 * The two %s placeholders are filled in order by String.format.
 */
const val SERVER_IMAGE_URL = "https://rest.backend.example//%s/mobile/Resource/Download/%s"
/**
 * The literal 'T' separates date and time in server timestamps.
 */
const val SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
const val SERVER_DATE_FORMAT_UPDATE_TASK = "dd.MM.yyyy.HH:mm"
const val DISPLAY_TIME_DATE_FORMAT = "dd MMM yyyy HH:mm"
const val SECRET_KEY = "SECRET_KEY_PLACEHOLDER"
