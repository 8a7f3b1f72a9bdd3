/*
 * Chains two scripts on the map WebView: snow-height tooltips first, then the jsLiveTracking
 * script, which is passed onCompleted.
 */
package ch.jallevik.alpinepro.ui.activities

import android.webkit.WebView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper

/**
 * Adds snow-height tooltips, then runs the live-tracking script.
 */
internal class GISMapTooltipsAndLiveTrackingCallback(private val activity: GISMapActivity, private val jsLiveTracking: String, private val onCompleted: () -> Unit) : () -> Unit {
    override fun invoke() {
        JavaScriptHelper.initSnowHeightTooltips(activity.findViewById<WebView>(R.id.openlayers_map)) {
            // Starts only from the tooltip step's completion, so the live-tracking script never
            // runs before the tooltips report done.
            JavaScriptHelper.executeEvaluateJavascript(activity.findViewById<WebView>(R.id.openlayers_map), jsLiveTracking, onCompleted)
        }
    }
}
