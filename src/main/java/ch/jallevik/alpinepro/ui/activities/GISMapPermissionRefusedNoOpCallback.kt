/*
 * A shared callback object whose invoke does nothing at all.
 */
package ch.jallevik.alpinepro.ui.activities

internal object GISMapPermissionRefusedNoOpCallback : () -> Unit {
    override fun invoke() {
    }
}
