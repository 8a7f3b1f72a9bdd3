/*
 * Handles clicks on the save control based on the current interaction state. While editing, the
 * selected value is written into the feature's properties. The transaction is then saved and the
 * interaction removed, and the state resets to INITIALIZING on completion. While creating, the
 * selected attribute's geometry is passed to the save and the state is left unchanged. Other
 * states do nothing.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View
import android.webkit.WebView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class SaveClickListener(private val activity: CollectorMapActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        val interactionState = this.activity.viewModel.interactionState.value

        if (interactionState != null) {
            when (interactionState) {
                CMapViewModel.InteractionState.EDITING -> {
                    val webView = this.activity.findViewById<WebView>(R.id.collector_map)
                    val value = this.activity.viewModel.selectedValue.value

                    // A null selected value is sent as an empty string. The properties update is
                    // issued before the save call.
                    JavaScriptHelper.updateProperties(
                        webView,
                        value ?: ""
                    )

                    val webViewUpdate = this.activity.findViewById<WebView>(R.id.collector_map)

                    JavaScriptHelper.saveTransactionAndRemoveInteraction(
                        webViewUpdate,
                        onCompleted = {
                            this.activity.viewModel.interactionState.value =
                                CMapViewModel.InteractionState.INITIALIZING
                        }
                    )
                }
                CMapViewModel.InteractionState.CREATING -> {
                    val webView = this.activity.findViewById<WebView>(R.id.collector_map)
                    val value = this.activity.viewModel.selectedAttribute.value

                    // Unlike editing, no completion callback is given and the state is not
                    // changed. A missing attribute sends an empty geometry string.
                    JavaScriptHelper.saveTransaction(
                        webView,
                        value?.geometry ?: ""
                    )
                }
                else -> { }
            }
        }
    }
}
