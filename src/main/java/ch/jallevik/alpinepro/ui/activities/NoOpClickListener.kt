/*
 * Shared click listener whose onClick ignores every click it receives.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        /* no-op */
    }
}
