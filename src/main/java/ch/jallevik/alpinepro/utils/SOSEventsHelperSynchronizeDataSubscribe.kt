/*
 * No-op RxJava Consumer of a Disposable; the subscription handle it receives is ignored.
 */
package ch.jallevik.alpinepro.utils

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal object SOSEventsHelperSynchronizeDataSubscribe : Consumer<Disposable> {

    /**
     * Empty
     */
    override fun accept(t: Disposable) {
    }
}
