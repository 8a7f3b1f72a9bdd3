package ch.jallevik.alpinepro.ui.activities

/**
 * Callback which does nothing, used when starting location updates.
 */
internal object LocationPermissionRefusedCallback: () -> Unit {
    /**
     * Left empty: starting location updates triggers no follow-up action.
     */
    override fun invoke() {

    }
}
