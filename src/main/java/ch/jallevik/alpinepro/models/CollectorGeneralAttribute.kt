/*
 * Moshi model pairing properties with attachments; the attachments list can be replaced or edited
 * after decoding.
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class CollectorGeneralAttribute(
    @field:Json(name="properties") val properties: List<CollectorGeneralProperty>,
    @field:Json(name="attachments") var attachments: MutableList<CollectorGeneralAttachment>
) {
}
