package ch.jallevik.alpinepro.ui.activities

/**
 * Callback which does nothing, used when the location permission is refused.
 */
internal object LocationPermissionRefusedCallback: () -> Unit {
    /**
     * Left empty: without the permission no location updates start.
     */
    override fun invoke() {

    }
}
