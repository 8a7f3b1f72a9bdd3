// Stand-in for the accessors that the removed Kotlin Android Extensions compiler plugin
// (kotlinx.android.synthetic) generated for layout activity_gis_map: each view id of the
// layout as a property of the Activity that looks the view up by its id.
package kotlinx.android.synthetic.main.activity_gis_map

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import ch.jallevik.alpinepro.R
import com.google.android.material.tabs.TabLayout

/**
 * Each access here calls findViewById again, while the plugin kept found views in a cache for each
 * Activity. A missing id also fails here with a NullPointerException, while the plugin's accessor
 * returned null.
 */
val Activity.openlayers_map: WebView get() = findViewById(R.id.openlayers_map)
val Activity.map_view_pager: ViewPager get() = findViewById(R.id.map_view_pager)
val Activity.map_tab_layout: TabLayout get() = findViewById(R.id.map_tab_layout)
val Activity.gis_map_header_background: ImageView get() = findViewById(R.id.gis_map_header_background)
val Activity.gis_map_header_logo: ImageView get() = findViewById(R.id.gis_map_header_logo)
val Activity.map_button_layers: View get() = findViewById(R.id.map_button_layers)
val Activity.map_button_legend: View get() = findViewById(R.id.map_button_legend)
val Activity.map_button_3D: ImageView get() = findViewById(R.id.map_button_3D)
val Activity.map_button_zoom_to_user_location: View get() = findViewById(R.id.map_button_zoom_to_user_location)
val Activity.map_view_buttons: View get() = findViewById(R.id.map_view_buttons)
val Activity.map_view_overlay: View get() = findViewById(R.id.map_view_overlay)
val Activity.map_layers_panel: View get() = findViewById(R.id.map_layers_panel)
val Activity.map_legend_panel: View get() = findViewById(R.id.map_legend_panel)
val Activity.gis_map_layers_panel_close: View get() = findViewById(R.id.gis_map_layers_panel_close)
val Activity.gis_map_legend_panel_close: View get() = findViewById(R.id.gis_map_legend_panel_close)
val Activity.map_legend_recycler_view: RecyclerView get() = findViewById(R.id.map_legend_recycler_view)
val Activity.loadingIndicator: View get() = findViewById(R.id.loadingIndicator)
val Activity.map_loading_indicator: View get() = findViewById(R.id.map_loading_indicator)
val Activity.map_view_tooltip_container: View get() = findViewById(R.id.map_view_tooltip_container)
val Activity.map_view_tooltip_content: ViewGroup get() = findViewById(R.id.map_view_tooltip_content)
