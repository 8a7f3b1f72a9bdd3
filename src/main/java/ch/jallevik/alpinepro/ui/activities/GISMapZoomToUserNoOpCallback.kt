/*
 * A shared callback object whose invoke performs no action.
 */
package ch.jallevik.alpinepro.ui.activities

internal object GISMapZoomToUserNoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
