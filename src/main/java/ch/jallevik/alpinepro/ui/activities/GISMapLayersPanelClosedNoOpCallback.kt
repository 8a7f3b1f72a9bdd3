/*
 * A shared no-argument callback whose invoke has no effect.
 */
package ch.jallevik.alpinepro.ui.activities

internal object GISMapLayersPanelClosedNoOpCallback : () -> Unit {
    override fun invoke() {}
}
