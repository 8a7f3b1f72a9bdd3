/*
 * Handles clicks on the interaction control based on the current interaction state. A selected
 * feature only has its interaction removed. An edit or creation in progress has its transaction
 * cancelled in JavaScript, and the state resets to INITIALIZING when that completes. A null state
 * or any other state does nothing.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View
import android.webkit.WebView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class InteractionClickListener(private val activity: CollectorMapActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        val interactionState = this.activity.viewModel.interactionState.value

        if (interactionState != null) {
            when (interactionState) {
                // Only the interaction is removed here, and the state is not changed, so it stays
                // SELECTED until other code sets it.
                CMapViewModel.InteractionState.SELECTED -> {
                    val webView = this.activity.findViewById<WebView>(R.id.collector_map)
                    JavaScriptHelper.removeInteraction(webView)
                }
                // Editing and creating take the same path: cancel the open transaction, remove the
                // interaction, then reset to INITIALIZING in the callback.
                CMapViewModel.InteractionState.EDITING -> {
                    val webView = this.activity.findViewById<WebView>(R.id.collector_map)

                    JavaScriptHelper.cancelTransactionAndRemoveInteraction(
                        webView,
                        onCompleted = {
                            this.activity.viewModel.interactionState.value =
                                CMapViewModel.InteractionState.INITIALIZING
                        }
                    )
                }
                CMapViewModel.InteractionState.CREATING -> {
                    val webView = this.activity.findViewById<WebView>(R.id.collector_map)

                    JavaScriptHelper.cancelTransactionAndRemoveInteraction(
                        webView,
                        onCompleted = {
                            this.activity.viewModel.interactionState.value =
                                CMapViewModel.InteractionState.INITIALIZING
                        }
                    )
                }
                else -> { }
            }
        }
    }
}
