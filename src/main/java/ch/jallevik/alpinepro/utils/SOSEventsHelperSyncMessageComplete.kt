/*
 * RxJava Action that does nothing when run; a no-op completion handler.
 */
package ch.jallevik.alpinepro.utils

import io.reactivex.functions.Action

internal object SOSEventsHelperSyncMessageComplete : Action {

    /**
     * Empty
     */
    override fun run() {
    }
}
