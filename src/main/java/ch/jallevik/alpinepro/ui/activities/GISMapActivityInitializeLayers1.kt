package ch.jallevik.alpinepro.ui.activities

import android.webkit.WebView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import kotlin.jvm.internal.Ref

/**
 * Adds snow-height tooltips, then runs the live-tracking script. jsLiveTracking must already hold
 * a non-null String, or the cast throws.
 */
internal class GISMapActivityInitializeLayers1(private val activity: GISMapActivity, private val jsLiveTracking: Ref.ObjectRef<Any?>, private val onCompleted: Function0<Unit>) : Function0<Unit> {
    override fun invoke() {
        JavaScriptHelper.initSnowHeightTooltips(activity.findViewById<WebView>(R.id.openlayers_map)) {
            JavaScriptHelper.executeEvaluateJavascript(activity.findViewById<WebView>(R.id.openlayers_map), jsLiveTracking.element as String, onCompleted)
        }
    }
}
