/*
 * A shared callback whose invoke does nothing.
 */
package ch.jallevik.alpinepro.ui.activities

internal object GISMap3DLayersNoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
