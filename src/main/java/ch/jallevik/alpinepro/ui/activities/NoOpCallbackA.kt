package ch.jallevik.alpinepro.ui.activities

/**
 * Callback that does nothing, for calls with no follow-up work.
 */
internal object NoOpCallbackA : () -> Unit {
    override fun invoke() {}
}
