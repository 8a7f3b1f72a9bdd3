package ch.jallevik.alpinepro.ui.activities

/**
 * Empty callback. Invoking it has no effect.
 */
internal object GISMapActivityOnCreate2OnLocationResult1 : Function0<Unit> {
    override fun invoke() {
    }
}
