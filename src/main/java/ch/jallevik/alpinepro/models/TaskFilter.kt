/*
 * Bundles a search text with skip and take counts as one value.
 */
package ch.jallevik.alpinepro.models

data class TaskFilter(
    val searchText: String,
    val skip: Int,
    val take: Int
)
