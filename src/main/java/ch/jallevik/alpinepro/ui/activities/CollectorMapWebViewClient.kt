/*
 * Sends every link the map page opens back into the same WebView. Once a page finishes loading, it
 * starts the map's JavaScript interaction, and when that finishes it sets the interaction state to
 * INITIALIZING.
 */
package ch.jallevik.alpinepro.ui.activities

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

internal class CollectorMapWebViewClient(private val activity: CollectorMapActivity): WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (view != null) {
            view.loadUrl(request?.url.toString())
        }

        // Returning true tells the WebView that the load was already handled, so the default
        // navigation is skipped even when view is null.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // The WebView is looked up by id from the activity, not taken from the view parameter.
        val webView = this.activity.findViewById<WebView>(R.id.collector_map)

        JavaScriptHelper.initInteraction(
            webView, onCompleted = {
                this.activity.viewModel.interactionState.value =
                    CMapViewModel.InteractionState.INITIALIZING
            }
        )
    }
}
