package ch.jallevik.alpinepro.ui.activities

/**
 * Only forwards to onCompleted, so completion is reported without any further work.
 */
internal class GISMapActivityUpdateLayers1(private val onCompleted: Function0<Unit>) : Function0<Unit> {
    override fun invoke() {
        onCompleted()
    }
}
