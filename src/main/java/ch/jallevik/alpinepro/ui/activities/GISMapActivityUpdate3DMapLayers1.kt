package ch.jallevik.alpinepro.ui.activities

/**
 * Completion callback with no work. Invoking it has no effect.
 */
internal object GISMapActivityUpdate3DMapLayers1 : Function0<Unit> {
    override fun invoke() {
    }
}
