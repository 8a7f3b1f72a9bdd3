/*
 * Handles clicks on the delete control. It asks the map's JavaScript to delete the feature and
 * remove the interaction, then resets the interaction state to INITIALIZING.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.View
import android.webkit.WebView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class DeleteClickListener(private val activity: CollectorMapActivity): View.OnClickListener {
    override fun onClick(view: View?) {
        val webView = this.activity.findViewById<WebView>(R.id.collector_map)

        // The state changes only inside onCompleted, so it keeps its old value until the
        // JavaScript call reports completion.
        JavaScriptHelper.deleteFeatureAndRemoveInteraction(
            webView,
            onCompleted = {
                this.activity.viewModel.interactionState.value =
                    CMapViewModel.InteractionState.INITIALIZING
            }
        )
    }
}
