package ch.jallevik.alpinepro.ui.activities

/**
 * No-op callback, used where a completion action is required.
 */
internal object GISMapActivityOnResume2 : Function0<Unit> {
    override fun invoke() {
    }
}
