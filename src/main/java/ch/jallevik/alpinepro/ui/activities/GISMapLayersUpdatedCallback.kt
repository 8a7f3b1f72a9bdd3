/*
 * Wraps a callback and forwards each invoke straight to onCompleted.
 */
package ch.jallevik.alpinepro.ui.activities

internal class GISMapLayersUpdatedCallback(private val onCompleted: () -> Unit) : () -> Unit {
    override fun invoke() {
        onCompleted()
    }
}
