/*
 * Moshi wrapper holding the popular tag list found under the JSON key "Tags".
 */
package ch.jallevik.alpinepro.models

import com.squareup.moshi.Json

data class PopularTags(@field:Json(name = "Tags")
                       val tags: List<PopularTag>)
