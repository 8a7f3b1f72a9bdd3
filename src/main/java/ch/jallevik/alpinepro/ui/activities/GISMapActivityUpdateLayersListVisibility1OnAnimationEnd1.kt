package ch.jallevik.alpinepro.ui.activities

/**
 * Animation-end callback that does nothing when invoked.
 */
internal object GISMapActivityUpdateLayersListVisibility1OnAnimationEnd1 : Function0<Unit> {
    override fun invoke() {}
}
