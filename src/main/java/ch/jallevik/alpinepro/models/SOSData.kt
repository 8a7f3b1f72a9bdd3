/*
 * Moshi model with a nullable, reassignable list of SOS events under the key "events".
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class SOSData(@field:Json(name = "events")
                   var events: List<SOSEvent>?)
