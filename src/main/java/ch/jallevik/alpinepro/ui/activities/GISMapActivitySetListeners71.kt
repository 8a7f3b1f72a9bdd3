package ch.jallevik.alpinepro.ui.activities

/**
 * Empty callback. Calling it does nothing.
 */
internal object GISMapActivitySetListeners71 : Function0<Unit> {
    override fun invoke() {
    }
}
