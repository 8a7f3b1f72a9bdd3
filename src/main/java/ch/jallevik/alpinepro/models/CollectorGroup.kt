/*
 * Moshi model for a titled group of attributes, tagged by an integer type code.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CollectorGroup(
        @field:Json(name="type") val type: Int,
        @field:Json(name="title") val title: String,
        @field:Json(name="attributes") val attributes: List<CollectorAttribute>
)
{

}
