package ch.jallevik.alpinepro.ui.activities

/**
 * Callback which should do nothing on a location result
 */
internal object OnLocationResultCallback : () -> Unit {
    /**
     * Left empty: a location result triggers no action here.
     */
    override fun invoke() {

    }
}
