/*
 * A shared callback object that ignores every invoke.
 */
package ch.jallevik.alpinepro.ui.activities

internal object GISMapUserLocationNoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
