// Stand-in for the accessors that the removed Kotlin Android Extensions compiler plugin
// (kotlinx.android.synthetic) generated for layout activity_dashboard: each view id of the
// layout as a property of the Activity that looks the view up by its id.
package kotlinx.android.synthetic.main.activity_dashboard

import android.app.Activity
import android.webkit.WebView
import ch.jallevik.alpinepro.R

val Activity.dashboard_web_view: WebView get() = findViewById(R.id.dashboard_web_view)
