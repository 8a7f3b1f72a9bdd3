/*
 * Shared callback that does nothing, for places needing a () -> Unit.
 */
package ch.jallevik.alpinepro.ui.activities

internal object NoOpCallback : () -> Unit {
    override fun invoke() {
        /* no-op */
    }
}
