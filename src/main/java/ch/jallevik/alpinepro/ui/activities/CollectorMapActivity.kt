/*
 * Hosts a web map page in a WebView and keeps the native Android controls in step with it through
 * the LiveData of CMapViewModel. The activity loads the page and exposes WebAppInterface to the
 * page's scripts under the key "Android". The page calls that interface on select, deselect and
 * vertex-deletion events, and each call posts a runnable to the UI thread. Observers registered in
 * setObservers react to ViewModel changes by sliding panels, switching button visibility and
 * filling the photo gallery. Location updates from the fused client start in onResume and stop in
 * onPause, and each fix is passed into the page through JavaScriptHelper.
 */
package ch.jallevik.alpinepro.ui.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.CollectorGeneralAttachment
import ch.jallevik.alpinepro.models.CollectorGeneralAttribute
import ch.jallevik.alpinepro.ui.activities.base.BaseTabActivity
import ch.jallevik.alpinepro.ui.adapters.CMSelectedAttributeGalleryAdapter
import ch.jallevik.alpinepro.ui.adapters.CMapAttributesTabAdapter
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.CMapViewModel
import ch.jallevik.alpinepro.viewmodels.CMapViewModel.InteractionState

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.squareup.moshi.Moshi

import kotlin.math.max

class CollectorMapActivity : BaseTabActivity() {
    /*
     *******************
     *** Properties ***
     *******************
     */

    /**
     * Name of the JavascriptObject
     */
    private val JavascriptObjectKey = "Android"

    /**
     * View Model of the Collector Map
     */
    lateinit var  viewModel: CMapViewModel

    /**
     * Client used to request the user location updates
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Callback that is executed every time that the user location changes
     */
    private lateinit var locationCallback: LocationCallback

    /**
     * Represents the webView javascript interface
     */
    private lateinit var webAPI: WebAppInterface

    /**
     * Order matters here: the ViewModel is obtained before setObservers and setListeners because
     * both read it, and fusedLocationClient and the locationCallback built in setObservers must
     * exist before onResume calls startLocationUpdates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collector_map)

        val bottomMenuItemText = getString(R.string.bottom_bar_item_text_collector_map)
        // The translated bottom bar label is handed to the base class's drawer setup, so the
        // string resource controls which menu entry this screen belongs to.
        initializeDrawerMenu(bottomMenuItemText)

        //region: Setup ViewModel
        viewModel = ViewModelProviders.of(this).get(CMapViewModel::class.java)
        //endregion

        //region: Subscribe Location Callback
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        //endregion

        //region: LiveData setup
        setObservers()
        //endregion

        //region: Buttons Listener Setup
        setListeners()
        //endregion

        findViewById<WebView>(R.id.collector_map).webViewClient = CollectorMapWebViewClient(this@CollectorMapActivity)
        // The chrome client gets a back reference to this activity through apply, because the
        // client is a nested class and not an inner one.
        findViewById<WebView>(R.id.collector_map).webChromeClient = CustomWebChromeClient().apply { activity = this@CollectorMapActivity }

        //region: Setup WebView
        findViewById<WebView>(R.id.collector_map).clearCache(true)

        // JavaScript must be enabled before loadUrl so the map page's scripts run and can reach
        // the injected interface. The cache is cleared with disk files included just before this,
        // so the page is fetched again each time the activity is created.
        findViewById<WebView>(R.id.collector_map).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.collector_map).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.collector_map).loadUrl("https://maps.collector.example/data/map/")

        // The interface object is kept in a field, and the page reaches it as the global name held
        // in JavascriptObjectKey.
        webAPI = WebAppInterface(this, viewModel)
        findViewById<WebView>(R.id.collector_map).addJavascriptInterface(webAPI, JavascriptObjectKey)
        //endregion

        //region: Setup BottomSheet
        val attributesTabAdapter = CMapAttributesTabAdapter(supportFragmentManager, this@CollectorMapActivity)
        findViewById<ViewPager>(R.id.collector_map_view_pager).adapter = attributesTabAdapter
        // The tab strip takes its tabs from the pager's adapter, so tab titles and count come from
        // CMapAttributesTabAdapter.
        findViewById<TabLayout>(R.id.collector_map_tab_layout).setupWithViewPager(findViewById(R.id.collector_map_view_pager))
        //endregion

        viewModel.loadCapabilities()
    }

    private fun setObservers() {
        viewModel.attributesDisplay.observe(this) {
            // LiveData of Boolean can hold null, so comparing with true treats an unset value as
            // "hide the panel".
            this.updateAttributesPanel(it == true)
        }
        viewModel.loadingVisibility.observe(this) {
            // INVISIBLE, not GONE, keeps the indicator's layout space, so the surrounding views do
            // not shift when loading starts or stops.
            findViewById<ProgressBar>(R.id.collector_map_loading_indicator).visibility = if (it == true) View.VISIBLE else View.INVISIBLE
        }
        viewModel.interactionState.observe(this, InteractionStateObserver(this@CollectorMapActivity))
        // Works as a one-shot trigger: the flag is reset to false before the gallery refresh, and
        // the false emission that follows fails the if and does nothing.
        viewModel.shouldUpdatePhotos.observe(this) {
            if (it) {
                viewModel.shouldUpdatePhotos.value = false
                // A null general attribute or null attachments hide the gallery in
                // updateSelectedAttributeGallery instead of clearing it.
                updateSelectedAttributeGallery(viewModel.getGeneralAttribute()?.attachments)
            }
        }
        // Only built here. It is registered with the fused client in startLocationUpdates and
        // removed in stopLocationUpdates, and both use this same instance. A null result is
        // ignored, and a batch of several fixes is sent to the page in list order, so the page
        // ends on the last one.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return
                for (location in locationResult.locations) {
                    JavaScriptHelper.updateUserLocation(
                        findViewById<WebView>(R.id.collector_map),
                        location.latitude, location.longitude,
                        OnLocationResultCallback
                    )
                }
            }
        }
        viewModel.deleteFeatureEnabled.observe(this) {
            // The delete-vertex button's tint shows the current state: accent color while deleting
            // is enabled, options color otherwise.
            findViewById<FloatingActionButton>(R.id.cm_feature_delete_vertex).backgroundTintList = resources.getColorStateList(if (it) R.color.colorAccent else R.color.colorOptions)
        }
    }

    /**
     * Maps the current interaction state to which editing buttons are visible. SELECTED offers
     * only modify. EDITING shows save, delete, photos, delete-vertex and close. CREATING shows
     * only save and close. INITIALIZING or a null state falls to the empty branch and leaves every
     * view as it was.
     */
    fun updateAttributesButtons() {
        when (viewModel.interactionState.value) {
            InteractionState.SELECTING -> {
                findViewById<LinearLayout>(R.id.cm_edit_toolbar).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_add).visibility = View.VISIBLE
            }
            InteractionState.SELECTED -> {
                findViewById<LinearLayout>(R.id.cm_edit_toolbar).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_add).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_modify_feature).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_save_feature).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_delete_feature).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_feature_add_photos).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_feature_delete_vertex).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_close_attribute_view).visibility = View.GONE
            }
            InteractionState.EDITING -> {
                findViewById<LinearLayout>(R.id.cm_edit_toolbar).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_add).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_modify_feature).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_save_feature).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_delete_feature).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_feature_add_photos).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_feature_delete_vertex).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_close_attribute_view).visibility = View.VISIBLE
            }
            InteractionState.CREATING -> {
                findViewById<LinearLayout>(R.id.cm_edit_toolbar).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_add).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_modify_feature).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_save_feature).visibility = View.VISIBLE
                findViewById<FloatingActionButton>(R.id.cm_delete_feature).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_feature_add_photos).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_feature_delete_vertex).visibility = View.GONE
                findViewById<FloatingActionButton>(R.id.cm_close_attribute_view).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    private fun setListeners() {
        findViewById<FloatingActionButton>(R.id.cm_add).setOnClickListener {
            // Opening the attributes panel goes through the ViewModel, and the attributesDisplay
            // observer then runs updateAttributesPanel(true).
            viewModel.attributesDisplay.value = true
        }
        findViewById<FloatingActionButton>(R.id.cm_show_user_location).setOnClickListener {
            // While browsing, the map animates to the user; while editing or creating, a different
            // helper call is used so the active edit interaction is not just panned. A null state
            // does nothing.
            when (viewModel.interactionState.value) {
                InteractionState.INITIALIZING, InteractionState.SELECTING, InteractionState.SELECTED ->
                    JavaScriptHelper.animateToUserLocation(findViewById<WebView>(R.id.collector_map), 19, NoOpCallback)
                InteractionState.EDITING, InteractionState.CREATING ->
                    JavaScriptHelper.clickToUserLocation(findViewById<WebView>(R.id.collector_map))
                else -> {}
            }
        }
        findViewById<RelativeLayout>(R.id.collector_map_overlay).setOnClickListener {
            // Tapping the dimmed overlay closes the attributes panel through the same LiveData
            // that opens it.
            viewModel.attributesDisplay.value = false
        }
        findViewById<FloatingActionButton>(R.id.cm_close_attribute_view).setOnClickListener(InteractionClickListener(this))
        findViewById<FloatingActionButton>(R.id.cm_save_feature).setOnClickListener(SaveClickListener(this))
        findViewById<FloatingActionButton>(R.id.cm_delete_feature).setOnClickListener(DeleteClickListener(this))
        findViewById<LinearLayout>(R.id.cm_selected_attribute_view).setOnClickListener {
            // Each tap toggles the details area. Opening rebuilds the rows from the JSON currently
            // held in selectedValue, so the details always reflect the latest selection.
            if (findViewById<LinearLayout>(R.id.cm_selected_attribute_details_layout).visibility == View.GONE) {
                findViewById<LinearLayout>(R.id.cm_selected_attribute_details_layout).visibility = View.VISIBLE
                val generalAttribute = Moshi.Builder().build().adapter(CollectorGeneralAttribute::class.java).fromJson(viewModel.selectedValue.value)
                // Old rows are removed first; without this, every reopen would append a second
                // copy of the properties.
                findViewById<LinearLayout>(R.id.cm_selected_attribute_details).removeAllViews()
                var lastView: LinearLayout? = null
                var index = 0
                // Properties are laid out two per row: even ones start a new row on the left, odd ones fill the right
                generalAttribute?.properties?.forEach {
                    val propertyText = SpannableStringBuilder()
                    val propertyName = "${it.title}: "
                    propertyText.append(propertyName)
                    // The highlight span covers only the title and its ": " suffix, so the value
                    // keeps the default color. For the title "Height", the span covers characters
                    // 0 to 8.
                    propertyText.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTextReferenceHighlighted)), 0, propertyName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    propertyText.append(it.value)
                    // Example with five properties: indices 0, 2 and 4 each inflate a new row and
                    // fill its left cell, and 1 and 3 fill the right cell of the row before. The
                    // third row's right cell stays empty.
                    if (index % 2 == 0) {
                        lastView = LayoutInflater.from(this).inflate(R.layout.view_preview_property, findViewById<LinearLayout>(R.id.cm_selected_attribute_details), false) as LinearLayout
                        lastView?.findViewById<TextView>(R.id.preview_property_left)?.text = propertyText
                        findViewById<LinearLayout>(R.id.cm_selected_attribute_details).addView(lastView)
                    } else {
                        lastView?.findViewById<TextView>(R.id.preview_property_right)?.text = propertyText
                    }
                    index++
                }
                // The gallery is refreshed on every open, so photos track the parsed attribute and
                // not an older list.
                updateSelectedAttributeGallery(generalAttribute?.attachments)
            } else {
                findViewById<LinearLayout>(R.id.cm_selected_attribute_details_layout).visibility = View.GONE
            }
        }
        findViewById<FloatingActionButton>(R.id.cm_modify_feature).setOnClickListener {
            // Only the state is changed here; the interactionState observer reacts to it.
            viewModel.interactionState.value = InteractionState.EDITING
        }
        findViewById<FloatingActionButton>(R.id.cm_feature_add_photos).setOnClickListener(NoOpClickListener)
        findViewById<FloatingActionButton>(R.id.cm_feature_delete_vertex).setOnClickListener {
            // The page switches vertex deletion itself; the button tint follows the
            // deleteFeatureEnabled LiveData, not this click.
            JavaScriptHelper.toggleDeleteFeature(findViewById<WebView>(R.id.collector_map))
        }
    }

    /**
     * Updates the Attributes Panel according to the [show] parameter.
     * Opens: Makes it slide in and shows the overlay.
     * Closes: Makes it slide out and hides the overlay.
     * @param show Value that decides if the panel should open or close.
     */
    fun updateAttributesPanel(show: Boolean) {
        // When opening, the panel is first placed just past the right edge and the overlay fully
        // transparent, so both animate in from a hidden start even if a previous close left them
        // elsewhere.
        if (show) {
            // Place panel outside the screen if it should slide in
            findViewById<CardView>(R.id.collector_map_attributes_panel).translationX =
                window.decorView.rootView.width.toFloat()

            // Make the overlay transparent
            findViewById<RelativeLayout>(R.id.collector_map_overlay).alpha = 0f
        }
        val attributesPanel = findViewById<CardView>(R.id.collector_map_attributes_panel)
        val screenWidth = window.decorView.rootView?.width ?: 0
        val panelWidth = resources.getDimension(R.dimen.side_panel_width)
        // Target x leaves exactly the panel width visible at the right. Example: a 1080 px screen
        // and a 400 px panel give 680. A panel wider than the screen gives a negative value, which
        // max clamps to 0.
        val xPosition = screenWidth - panelWidth
        val translationX = max(xPosition, 0f)
        // The panel and the overlay animate in parallel for the same 300 ms. Closing slides the
        // panel back to the screen width.
        attributesPanel.animate()
            .translationX(if (show) translationX else window.decorView.rootView.width.toFloat())
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    if (show) {
                        // Made visible at the start of an opening slide, so the panel is seen
                        // while it moves in.
                        findViewById<CardView>(R.id.collector_map_attributes_panel).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.collector_map_overlay).visibility = View.VISIBLE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (!show) {
                        // Hidden only at the end of a closing slide. Hiding earlier would cut off
                        // the slide-out, and GONE stops the invisible overlay from catching taps.
                        findViewById<CardView>(R.id.collector_map_attributes_panel).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.collector_map_overlay).visibility = View.GONE
                    }
                }
            })

        // Make the overlay transparent or opaque depending on the value of the [show] parameter
        findViewById<RelativeLayout>(R.id.collector_map_overlay).animate().alpha(if (show) 1f else 0f).setDuration(300)
    }

    /**
     * Shows or hides the selected attribute panel and displays the title and group icon of the selected attribute
     * @param show Indicates if it should slide in or slide out. True slides in. False slides out
     * @param animate Indicates if the panel transition should be animated
     */
    fun updateSelectedAttributePanel(show: Boolean, animate: Boolean) {
        if (animate) {
            // Offsets are fractions of the view's own size, with x unchanged. Showing moves y from
            // -1.0 (one full height above its place) to 0. Hiding reverses this, so the panel
            // slides down from the top and back up.
            val animation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, if (show) -1.0f else 0.0f,
                Animation.RELATIVE_TO_SELF, if (show) 0.0f else -1.0f
            )
            animation.duration = 300
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    // Visibility changes at the start when showing and at the end when hiding,
                    // mirroring updateAttributesPanel, so the view can be seen for the whole
                    // slide.
                    if (show) findViewById<LinearLayout>(R.id.cm_selected_attribute_view).visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    if (!show) findViewById<LinearLayout>(R.id.cm_selected_attribute_view).visibility = View.GONE
                }
            })
            findViewById<LinearLayout>(R.id.cm_selected_attribute_view).startAnimation(animation)
        } else {
            // Without animation, visibility is set at once; callers use this where a slide would
            // be out of place.
            findViewById<LinearLayout>(R.id.cm_selected_attribute_view).visibility = if (show) View.VISIBLE else View.GONE
        }

        if (show) {
            // Calculate the group and the new attribute to draw it's value
            findViewById<TextView>(R.id.cm_selected_attribute_title).text = viewModel.selectedAttribute.value?.title
            // The icon is chosen by group type, which is matched only in steps of 100 from 100 to
            // 1000. Any other type, or a null group, keeps whatever icon was set before.
            when (viewModel.selectedGroup.value?.type) {
                100 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_100)
                }
                200 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_200)
                }
                300 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_300)
                }
                400 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_400)
                }
                500 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_500)
                }
                600 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_600)
                }
                700 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_700)
                }
                800 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_800)
                }
                900 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_900)
                }
                1000 -> {
                    findViewById<ImageView>(R.id.cm_selected_attribute_icon).setImageResource(R.drawable.ic_cm_attribute_group_1000)
                }
            }
        } else {
            // Hiding the panel also collapses the details, so the next selection opens collapsed
            // and the first tap rebuilds its rows.
            findViewById<LinearLayout>(R.id.cm_selected_attribute_details_layout).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        //region: Start receiving location updates
        startLocationUpdates()
        //endregion
    }

    override fun onPause() {
        super.onPause()

        //region: Stop receiving location updates
        stopLocationUpdates()
        //endregion
    }

    private fun startLocationUpdates() {
        // The lambda runs only once the fine location permission is granted; on refusal,
        // LocationPermissionRefusedCallback is used instead.
        PermissionsManager.requestPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
            "Please allow the location permission for displaying the current user location",
            {
                // High accuracy, asking for a fix about every 1000 ms and accepting them as often
                // as every 500 ms.
                val locationRequest = LocationRequest.create().apply {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    interval = 1000
                    fastestInterval = 500
                }
                // A null looper delivers callbacks on the calling thread's looper, which here is
                // the main thread, so the callback can touch the WebView directly.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
            },
            LocationPermissionRefusedCallback
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The granted callback of startLocationUpdates runs from here after the user first allows the location.
        PermissionsManager.onRequestPermissionsResult(this, findViewById<WebView>(R.id.collector_map), true, Snackbar.LENGTH_LONG, requestCode, permissions, grantResults)
    }

    private fun stopLocationUpdates() {
        // Removal matches on the callback instance, which is why locationCallback is created once
        // in setObservers and never replaced.
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun updateSelectedAttributeGallery(attachments: List<CollectorGeneralAttachment>?) {
        // Only null hides the gallery. An empty list still shows the RecyclerView, with no items
        // in it.
        findViewById<RecyclerView>(R.id.cm_selected_attribute_gallery).visibility = if (attachments != null) View.VISIBLE else View.GONE
        if (attachments != null) {
            // A new layout manager and adapter are attached on every call, so the gallery shows
            // exactly the list passed in, with nothing left from before.
            val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            val adapter = CMSelectedAttributeGalleryAdapter(attachments)
            findViewById<RecyclerView>(R.id.cm_selected_attribute_gallery).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.cm_selected_attribute_gallery).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.cm_selected_attribute_gallery).adapter = adapter
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        when (viewModel.interactionState.value) {
            // While editing or creating, back cancels the page's pending changes instead of
            // leaving the screen. The state returns to INITIALIZING only in the helper's
            // completion callback.
            InteractionState.EDITING -> JavaScriptHelper.cancelTransactionAndRemoveInteraction(findViewById<WebView>(R.id.collector_map)) {
                viewModel.interactionState.value = InteractionState.INITIALIZING
            }
            InteractionState.CREATING -> JavaScriptHelper.cancelTransactionAndRemoveInteraction(findViewById<WebView>(R.id.collector_map)) {
                viewModel.interactionState.value = InteractionState.INITIALIZING
            }
            else -> {
                // Only outside editing and creating does back get its normal behavior.
                super.onBackPressed()
            }
        }
    }

    /**
     * Represents the web execution interface
     * @param mContext Context of the application
     * @param viewModel Collector Map ViewModel
     */
    inner class WebAppInterface(private var mContext: Context, val viewModel: CMapViewModel) {

        /**
         * WebView calls these methods from its own background thread, not the main thread, so each
         * one hands its work to runOnUiThread before touching views or LiveData.
         */
        @JavascriptInterface
        fun onSelectElement(type: String, value: String) {
            // Look up every attribute of the loaded capabilities whose type matches the selected element
            viewModel.capabilities?.groups?.forEach { group ->
                group.attributes.forEach { attribute ->
                    if (attribute.type.toString() == type) {
                        this@CollectorMapActivity.runOnUiThread(SelectElementRunnable(attribute, group, this, type, value))
                    }
                }
            }
        }

        @JavascriptInterface
        fun onDeselectElement() {
            // Deselection carries no data; the runnable reads state through this interface.
            this@CollectorMapActivity.runOnUiThread(DeselectElementRunnable(this))
        }

        @JavascriptInterface
        fun onSetDeleteVertices(value: Boolean) {
            // The flag from the page is passed to the UI thread unchanged.
            this@CollectorMapActivity.runOnUiThread(SetDeleteVerticesRunnable(this, value))
        }
    }

    //region: Classes, Methods & Interfaces

    class CustomWebChromeClient : WebChromeClient() {
        /**
         * Set in onCreate through apply.
         */
        var activity: CollectorMapActivity? = null

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Console messages get the default WebChromeClient handling.
            return super.onConsoleMessage(consoleMessage)
        }
    }

    //endregion
}
