package ch.jallevik.alpinepro.ui.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.LayerFeatureInformationList
import ch.jallevik.alpinepro.models.LayerGroup
import ch.jallevik.alpinepro.models.StoredCapabilities
import ch.jallevik.alpinepro.models.StoredViewExtent
import ch.jallevik.alpinepro.ui.activities.base.BaseTabActivity
import ch.jallevik.alpinepro.ui.adapters.GISMapLegendRecyclerViewAdapter
import ch.jallevik.alpinepro.ui.adapters.GISMapTabAdapter
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.GISMapHelper
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.getPx
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.picasso.Picasso

import java.io.IOException

import kotlinx.android.synthetic.main.activity_gis_map.*

class GISMapActivity : BaseTabActivity() {

	lateinit var viewModel: GISMapViewModel

	private val JavascriptObjectKey = "Android"
	private lateinit var webAPI: WebAppInterface
	private lateinit var fusedLocationClient: FusedLocationProviderClient

	private lateinit var locationCallback: LocationCallback

	/**
	 * --- BaseTabActivity(), Lifecycle---
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_gis_map)
		super.initializeDrawerMenu(getString(R.string.bottom_bar_item_text_map))

		viewModel = ViewModelProviders.of(this).get(GISMapViewModel::class.java)

		// register all observers
		setObservers()

		// register all view listeners
		setListeners()

		// Set before loadMap so the gate in initMapJavascript waits for onPageFinished.
		viewModel.mapIsInitialized.value = false

		// initialize Web view
		openlayers_map.webViewClient = object : WebViewClient() {
			// Navigation stays inside this WebView. The map is marked as not initialized until
			// onPageFinished runs for the new URL.
			override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
				viewModel.showLoadingIndicator.value = true
				viewModel.mapIsInitialized.value = false
				view?.loadUrl(request?.url.toString())
				return true
			}

			// Once the page has loaded, the map is ready. Whether the JavaScript init actually
			// runs still depends on the capabilities having loaded.
			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
				viewModel.showLoadingIndicator.value = false
				viewModel.mapIsInitialized.value = true
				// check if all conditions are fulfilled to initialize the map javascript
				initMapJavascript()
			}
		}

		val webChromeClient = CustomWebChromeClient()
		webChromeClient.activity = this
		openlayers_map.webChromeClient = webChromeClient

		openlayers_map.clearCache(true)
		openlayers_map.settings.javaScriptEnabled = true
		openlayers_map.setLayerType(View.LAYER_TYPE_HARDWARE, null)

		// expose javascript interface to openlayers web view
		webAPI = WebAppInterface(this, viewModel)
		openlayers_map.addJavascriptInterface(webAPI, JavascriptObjectKey)

		// add layers fragment to view pager
		val pagerAdapter = GISMapTabAdapter(supportFragmentManager)
		map_view_pager.adapter = pagerAdapter

		// setup tabs view
		map_tab_layout.setupWithViewPager(map_view_pager)

		// initialize legend panel recycler view
		initLegendPanel()

		// load the capabilities if they are not loaded yet
		if (viewModel.capabilitiesAreLoaded.value != true) {
			val loginDetails = HelperLogin.getDetails(this)
			// If there is no account info, capabilities are requested with an empty user hash.
			val userHash = loginDetails.accountInfo?.userHash ?: ""
			viewModel.loadCapabilities(loginDetails.tenant, userHash)
		}

		loadMap()

		// load map header image
		val details = HelperLogin.getDetails(this)
		val imageBackgroundImageUrl = String.format(ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL, details.tenant, details.accountInfo?.backgroundImageReference)
		Picasso.get().load(imageBackgroundImageUrl).placeholder(R.drawable.img_tasks_header3).into(gis_map_header_background)

		// load company logo image
		val imageLogoImageUrl = String.format(ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL, details.tenant, details.accountInfo?.logoImageReference)
		Picasso.get().load(imageLogoImageUrl).into(gis_map_header_logo)

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

		locationCallback = object : LocationCallback() {
			override fun onLocationResult(locationResult: LocationResult?) {
				locationResult ?: return
				locationResult.let {
					// Every location in a batch is forwarded in order, so the map ends up on the
					// newest one.
					for (location in it.locations) {
						JavaScriptHelper.updateUserLocation(openlayers_map, location.latitude, location.longitude, GISMapUserLocationNoOpCallback)
					}
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()
		PermissionsManager.requestPermission(this,
			Manifest.permission.ACCESS_FINE_LOCATION,
			"Please allow the location permission for displaying the current user location",
			{
				// permission has been granted, we can start the location updates
				// we request location updates every 10 seconds, but the update fastest possible is 5 seconds
				val locationRequest = LocationRequest().apply {
					// Intervals are in milliseconds: updates are requested about every 10 s and
					// accepted at most every 5 s.
					fastestInterval = 5000
					interval = 10000
					priority = LocationRequest.PRIORITY_HIGH_ACCURACY
				}

				// Updates are delivered on the main looper because the callback calls into the
				// WebView, which must be used from the UI thread.
				fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
			}, GISMapPermissionRefusedNoOpCallback
			// permission has been denied, nothing to do
		)
	}

	override fun onPause() {
		super.onPause()
		// Paired with the request in onResume, so no locations reach the map while it is paused.
		fusedLocationClient.removeLocationUpdates(locationCallback)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		// The granted callback of onResume runs from here after the user first allows the location.
		PermissionsManager.onRequestPermissionsResult(this, openlayers_map, true, Snackbar.LENGTH_LONG, requestCode, permissions, grantResults)
	}

	/**
	 * Stores the latest map extent and the ids of the visible layers
	 */
	override fun onStop() {
		// read the current map extent
		JavaScriptHelper.getCurrentMapExtent(openlayers_map) {
			val moshi = Moshi.Builder().build()
			val adapter = moshi.adapter(StoredViewExtent::class.java)
			val extent = adapter.fromJson(it)

			// ids of all visible layers
			val visibleLayerIds: MutableList<String> = mutableListOf()

			// generate list of all visible gis layer ids
			viewModel.capabilities?.gisLayers?.forEach { layerGroup ->
				layerGroup.layers.forEach { layer ->
					if (layer.visible) visibleLayerIds.add(layer.id)
				}
			}

			// generate list of all visible data layer ids
			viewModel.capabilities?.dataLayers?.forEach { layerGroup ->
				layerGroup.layers.forEach { layer ->
					if (layer.visible) visibleLayerIds.add(layer.id)
				}
			}

			// The stored list holds gis layer ids first, then data layer ids.
			val storedCapabilities = StoredCapabilities(extent, visibleLayerIds)

			// store last map extent and list of visible layers ids
			GISMapHelper.setGISMapExtent(this@GISMapActivity, storedCapabilities)
		}

		super.onStop()
	}

	/**
	 * --- Load map ---
	 */
	private fun loadMap() {

		// on reload mark javascript as not initialized so it will be initialized once the web view is fully loaded
		if (viewModel.is3DMapDisplayed) {
			// Resetting the flag lets the gate in initMapJavascript run again after the new page
			// finishes loading, so layers are re-added to the freshly loaded 2D or 3D page.
			viewModel.mapJavascriptIsInitialized.value = false
			openlayers_map.loadUrl("https://web.mapservice.example/content/mobile/startPageCesiumMobileApp.html")
		} else {
			viewModel.mapJavascriptIsInitialized.value = false
			openlayers_map.loadUrl("https://web.mapservice.example/content/mobile/startPageOlMobileApp.html?language=de")
		}
	}

	/**
	 * Initializes the map javascript with the language of the app.
	 * After the initialization is completed, all layers are added
	 */
	private fun initMapJavascript() {

		// before starting the initialization, check if all conditions are fulfilled; maybe end maybe not
		if (viewModel.mapJavascriptIsInitialized.value != false) return // important, only continue if we need to initialize
		if (viewModel.capabilitiesAreLoaded.value != true) return // need layers first
		if (viewModel.mapIsInitialized.value != true) return // need an initialized map

		// start initialization
		viewModel.mapJavascriptIsInitialized.value = true
		JavaScriptHelper.init(openlayers_map, getString(R.string.language_id), GISMapStartMapAndLayersCallback(this))
	}

	/**
	 * --- Listeners ---
	 */
	private fun setListeners() {

		// show the layers panel when the floating action button is selected
		map_button_layers.setOnClickListener {
			viewModel.layersListDisplay.value = true
			FirebaseHelper.trackEvent("map_show_layers")
		}

		map_button_legend.setOnClickListener {
			viewModel.legendVisibility.value = true
			FirebaseHelper.trackEvent("map_show_legend")
		}

		map_view_overlay.setOnClickListener {
			// when the overlay is clicked, the layers and legend panels will be hidden
			viewModel.layersListDisplay.value = false
			viewModel.legendVisibility.value = false
		}

		map_button_3D.setOnClickListener {
			// Switching loads a different page, and loadMap resets the init flag so the layers are
			// re-added to it.
			viewModel.is3DMapDisplayed = !viewModel.is3DMapDisplayed
			map_button_3D.setImageResource(if (viewModel.is3DMapDisplayed) R.drawable.ic_map_button_2d else R.drawable.ic_map_button_3d)
			loadMap()
			FirebaseHelper.trackEvent("map_show_3d")
		}

		gis_map_layers_panel_close.setOnClickListener {
			// when the X button in the panel is clicked, the layers panel will be hidden
			viewModel.layersListDisplay.value = false
		}

		gis_map_legend_panel_close.setOnClickListener {
			// when the X button in the panel is clicked, the legend panel will be hidden
			viewModel.legendVisibility.value = false
		}

		map_button_zoom_to_user_location.setOnClickListener {
			JavaScriptHelper.animateToUserLocation(openlayers_map, 15, GISMapZoomToUserNoOpCallback)
		}
	}

	/**
	 * --- Observers ---
	 */
	private fun setObservers() {

		// this observer notifies when the capabilities are loaded successfully.
		// in this case we will check if we have any layers and update our view pager
		viewModel.capabilitiesAreLoaded.observe(this, androidx.lifecycle.Observer {
			if (it) {

				// update layer fragments
				val adapter = (map_view_pager.adapter as GISMapTabAdapter)
				// These flags decide which layer tabs the pager shows. A missing or empty list
				// counts as no layers.
				adapter.hasGISLayer = (viewModel.capabilities?.gisLayers?.size ?: 0) > 0
				adapter.hasDataLayer = (viewModel.capabilities?.dataLayers?.size ?: 0) > 0

				map_view_pager.adapter?.notifyDataSetChanged()

				// capabilities are now available, so we can start the initialization
				// check if all conditions are fulfilled; maybe end maybe not
				initMapJavascript()

				// make map layer buttons visible
				map_view_buttons.visibility = View.VISIBLE
			}
		})

		viewModel.showLoadingIndicator.observe(this, androidx.lifecycle.Observer {
			loadingIndicator.visibility = if (it == true) View.VISIBLE else View.INVISIBLE
		})

		// hide the tooltip and show the loading indicator while the feature information is requested
		viewModel.mapShowTooltip.observe(this, androidx.lifecycle.Observer {
			if (it) {
				// Resetting to false makes this a one-shot event. The observer is then called
				// again with false and does nothing.
				viewModel.mapShowTooltip.value = false
				map_view_tooltip_container.visibility = View.GONE
				map_loading_indicator.visibility = View.VISIBLE
			}
		})

		// this observable changed when the user clicked into the map to get some feature information.
		// as result some layer feature informations are returned
		viewModel.mapTooltipData.observe(this, androidx.lifecycle.Observer {
			updateTooltipData(it)
		})

		// observe visibility of the layer list
		viewModel.layersListDisplay.observe(this, androidx.lifecycle.Observer {
			updateLayersListVisibility(it == true)
		})

		// observe visibility of the legend panel
		viewModel.legendVisibility.observe(this, androidx.lifecycle.Observer {
			updateLegendVisibility(it == true)
		})
	}

	/**
	 * --- Initialize legend panel ---
	 */
	private fun initLegendPanel() {
		val adapter = GISMapLegendRecyclerViewAdapter(viewModel)
		val layoutManager = LinearLayoutManager(this)

		map_legend_recycler_view.setHasFixedSize(true)
		map_legend_recycler_view.layoutManager = layoutManager
		map_legend_recycler_view.adapter = adapter
	}

	/**
	 * --- Android to JavaScript related, Classes ---
	 */
	inner class WebAppInterface(private var mContext: Context, val viewModel: GISMapViewModel) {

		// This method is triggered when the user clicked inside the map
		@JavascriptInterface
		fun onStartGetFeatureInfo() {
			// JavascriptInterface methods run on a WebView background thread, and LiveData.value
			// may only be set on the main thread.
			runOnUiThread(StartGetFeatureInfoRunnable(this))
		}

		// This method is called when tooltip data is ready
		@JavascriptInterface
		fun onGetFeatureInfo(value: String) {
			runOnUiThread(GetFeatureInfoRunnable(this, value))
		}
	}

	class CustomWebChromeClient : WebChromeClient() {
		var activity: GISMapActivity? = null

		/**
		 * The activity is set after construction, so messages that arrive before that are not
		 * tracked. The super result is returned so the default console handling still applies.
		 */
		override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
			activity?.let {
				FirebaseHelper.trackJavascriptError(it, consoleMessage?.message() ?: "")
			}
			return super.onConsoleMessage(consoleMessage)
		}
	}

	/**
	 * --- User interface ---
	 */
	private fun updateLayersListVisibility(show: Boolean) {
		if (show) {
			// The panel is placed fully off screen to the right before it slides in.
			map_layers_panel.translationX = window.decorView.rootView.width.toFloat()
			map_view_overlay.alpha = 0.0f // the overlay starts fully transparent and fades in
		}

		map_layers_panel.animate()
			.translationX(
				if (show) Math.max(window.decorView.rootView.width - resources.getDimension(R.dimen.side_panel_width), 0.0f)
				else window.decorView.rootView.width.toFloat()
			)
			.setDuration(300)
			.setListener(object : AnimatorListenerAdapter() {
				override fun onAnimationStart(animation: Animator) {
					super.onAnimationStart(animation)
					if (show) {
						// The views become visible at the start of the animation so the slide-in
						// can be seen. When hiding, they are set to GONE only at the end.
						map_layers_panel.visibility = View.VISIBLE
						map_view_overlay.visibility = View.VISIBLE
					}
				}

				override fun onAnimationEnd(animation: Animator) {
					super.onAnimationEnd(animation)
					if (!show) {
						map_layers_panel.visibility = View.GONE
						map_view_overlay.visibility = View.GONE
						// Layer changes made in the panel reach the map only when the panel has
						// finished closing. The 3D page uses its own image layer calls.
						if (viewModel.is3DMapDisplayed) {
							update3DMapLayers(viewModel.capabilities?.gisLayers)
							update3DMapLayers(viewModel.capabilities?.dataLayers)
						} else {
							updateLayers(viewModel.capabilities?.gisLayers, GISMapLayersPanelClosedNoOpCallback)
							updateLayers(viewModel.capabilities?.dataLayers, GISMapLayersPanelClosedNoOpCallback)
						}
					}
				}
			})

		map_view_overlay.animate()
			.alpha(if (show) 1.0f else 0.0f)
			.duration = 300
	}

	private fun updateLegendVisibility(show: Boolean) {
		if (show) {
			map_legend_panel.translationX = window.decorView.rootView.width.toFloat()
			map_view_overlay.alpha = 0.0f // the overlay starts fully transparent and fades in
		}

		map_legend_panel.animate()
			.translationX(if (show) Math.max(window.decorView.rootView.width - resources.getDimension(R.dimen.side_panel_width), 0.0f) else window.decorView.rootView.width.toFloat())
			.setDuration(300)
			.setListener(object : AnimatorListenerAdapter() {
				override fun onAnimationStart(animation: Animator) {
					super.onAnimationStart(animation)
					if (show) {
						map_legend_panel.visibility = View.VISIBLE
						map_view_overlay.visibility = View.VISIBLE

						// when the panel will be shown, we request a update of the recycler view
						(map_legend_recycler_view.adapter as GISMapLegendRecyclerViewAdapter).updateLayersLegend()
					}
				}

				override fun onAnimationEnd(animation: Animator) {
					super.onAnimationEnd(animation)
					if (!show) {
						map_legend_panel.visibility = View.GONE
						map_view_overlay.visibility = View.GONE
					}
				}
			})

		map_view_overlay.animate()
			.alpha(if (show) 1.0f else 0.0f)
			.duration = 300
	}

	/**
	 * --- Javascript related ---
	 * Passes the layer values to the map via JavaScript
	 */

	fun initializeLayers(layerGroups: List<LayerGroup>?, onCompleted: () -> Unit) {
		layerGroups ?: return

		var script = ""
		var layerScript = ""

		layerGroups.forEach { group ->
			group.layers.forEach { layer ->
				script += when (layer.type) {

					"OSMLayer" -> {
						"map.addOSMLayer('" +
							escapeJs(layer.id) + "', " + layer.opacity / 100f +
							", " + layer.zIndex + ", " + layer.visible + ");"
					}

					"SystemVectorLayer" -> {
						// A SystemVectorLayer with a nonzero refresh interval is not added here.
						// For such a layer only the live tracking script further down is
						// generated.
						if (layer.refreshIntervalInMilliseconds == 0L) {
							"map.addSystemVectorLayer('" + escapeJs(layer.id) + "', '" +
								escapeJs(layer.url) + "', '" + escapeJs(layer.layername) + "', { 'TILED': true }, '" +
								escapeJs(layer.projection) + "', " + layer.opacity / 100f + ", " + layer.zIndex + ", " +
								layer.visible + ", '');"
						} else {
							""
						}
					}

					"WMSLayer" -> {
						"map.addWMSLayer('" + escapeJs(layer.id) + "', '" +
							escapeJs(layer.url) + "', '" + escapeJs(layer.layername) + "', { 'TILED': true }, '" +
							escapeJs(layer.projection) + "', " + layer.opacity / 100f + ", " + layer.zIndex + ", " +
							layer.visible + ", '', {});"
					}

					"XYZLayer" -> {
						"map.addXYZLayer('" + escapeJs(layer.id) + "', '" +
							escapeJs(layer.url) + "', " + layer.opacity / 100f + ", " + layer.zIndex + ", " + layer.visible + ");"
					}

					"BasemapAtLayer" -> {
						"map.mobileAddBasemapAtLayer('" +
							escapeJs(layer.id) + "', '" + escapeJs(layer.url) + "', '" + escapeJs(layer.layername) + "', '" +
							escapeJs(layer.matrixset) + "', '" + escapeJs(layer.style) + "', '" + escapeJs(layer.time) + "', '" +
							escapeJs(layer.attribution) + "', '" + layer.opacity + "', '" + layer.zIndex + "', '" +
							layer.visible + "', '');"
					}

					"WMTSLayer" -> {
						"map.mobileAddWMTSLayer('" +
							escapeJs(layer.id) + "', '" + escapeJs(layer.url) + "', '" + escapeJs(layer.layername) + "', '" +
							escapeJs(layer.matrixset) + "', '" + escapeJs(layer.style) + "', '" + escapeJs(layer.time) + "', '" +
							escapeJs(layer.attribution) + "', '" + layer.opacity + "', '" + layer.zIndex + "', '" +
							layer.visible + "', '');"
					}

					else -> {
						""
					}
				}

				// initialize StartTracking for live layers
				if (layer.refreshIntervalInMilliseconds > 0) {
					// refreshIntervalInMilliseconds is in ms -> tracking java script needs it in s.
					layerScript += "CreateLiveLayerTracking(map, '" +
						escapeJs(layer.id) + "', '" + escapeJs(layer.url) + "', " + layer.refreshIntervalInMilliseconds / 1000 + ");"
					// Only visible live layers start tracking now. updateLayers starts or ends
					// tracking later when visibility changes.
					if (layer.visible) {
						layerScript += "StartTracking('" + escapeJs(layer.id) + "');"
					}
				}
			}
		}

		// after the layers have been evaluated, the live layer tracking script is evaluated
		JavaScriptHelper.executeEvaluateJavascript(openlayers_map, script, GISMapTooltipsAndLiveTrackingCallback(this, layerScript, onCompleted))
	}

	fun updateLayers(layerGroups: List<LayerGroup>?, onCompleted: () -> Unit) {
		layerGroups ?: return

		var script = ""
		layerGroups.forEach { group ->
			group.layers.forEach { layer ->

				// only supported layer types are updated
				if (layer.type == "XYZLayer"
					|| layer.type == "OSMLayer"
					|| layer.type == "WMSLayer"
					|| layer.type == "SystemVectorLayer"
					|| layer.type == "WMTSLayer"
					|| layer.type == "BasemapAtLayer") {

					// set opacity, z-index and visibility of layer
					script += "map.setCommonLayerPropertiesWithId('" + escapeJs(layer.id) + "', " + layer.opacity / 100f + ", " + layer.zIndex + ", " + layer.visible + ");"

					// add or remove the interaction of the layer depending on its visibility
					script += if (layer.visible) {
						"addInteraction('" + escapeJs(layer.id) + "');"
					} else {
						"removeInteraction('" + escapeJs(layer.id) + "');"
					}

					// stop/start tracking of live layers
					if (layer.refreshIntervalInMilliseconds > 0) {
						script += if (layer.visible) {
							"StartTracking('" + escapeJs(layer.id) + "');"
						} else {
							"EndTracking('" + escapeJs(layer.id) + "');"
						}
					}
				}
			}
		}

		JavaScriptHelper.executeEvaluateJavascript(openlayers_map, script, GISMapLayersUpdatedCallback(onCompleted))
	}

	fun update3DMapLayers(layerGroups: List<LayerGroup>?) {
		layerGroups ?: return

		// create a script for all layers in the map
		var script = ""
		layerGroups.forEach { group ->
			group.layers.forEach { layer ->
				if (layer.visible) {
					//the 3D map does not support all of the layer types
					if (layer.type == "OSMLayer"
						|| layer.type == "WMSLayer"
						|| layer.type == "SystemVectorLayer") {
						script += "map.addImageLayer('" + escapeJs(layer.id) + "', '" +
							escapeJs(layer.url) + "', \"APx\", " + layer.zIndex + ", \"image/png\");"
					}
				} else {
					if (layer.type == "OSMLayer"
						|| layer.type == "WMSLayer"
						|| layer.type == "SystemVectorLayer") {
						script += "map.removeImageLayer('" + escapeJs(layer.id) + "');"
					}
				}
			}
		}

		JavaScriptHelper.executeEvaluateJavascript(openlayers_map, script, GISMap3DLayersNoOpCallback)
	}

	// Escapes a value for use inside a single- or double-quoted JavaScript string literal. For
	// example, it's'a turns into it\'s'a. U+2028 and U+2029 are escaped because they end a line
	// inside a JavaScript string. A null value becomes the text "null", because Kotlin's nullable
	// toString returns that.
	private fun escapeJs(value: Any?): String {
		val sb = StringBuilder()
		for (c in value.toString()) {
			when (c) {
				'\\' -> sb.append("\\\\")
				'\'' -> sb.append("\\'")
				'"' -> sb.append("\\\"")
				'\n' -> sb.append("\\n")
				'\r' -> sb.append("\\r")
				'\u2028' -> sb.append("\\u2028")
				'\u2029' -> sb.append("\\u2029")
				else -> sb.append(c)
			}
		}
		return sb.toString()
	}

	private fun updateTooltipData(value: String) {
		// Old items are cleared first so repeated clicks on the map don't stack tooltips.
		map_view_tooltip_content.removeAllViews()

		val moshi = Moshi.Builder().build()
		val adapter = moshi.adapter(LayerFeatureInformationList::class.java)
		val list = try { adapter.fromJson(value) } catch (e: JsonDataException) { null } catch (e: IOException) { null }

		// An empty or unparsable result leaves the tooltip hidden. The observer of mapShowTooltip
		// hid it earlier.
		if ((list?.layers?.size ?: 0) > 0) {
			map_view_tooltip_container.visibility = View.VISIBLE

			// the size of the tooltip depends on the number of layers
			// and on whether a vehicle is shown
			var hasVehicleId = false
			list?.layers?.forEach {
				val child = LayoutInflater.from(this).inflate(R.layout.gis_tooltip_view_item, map_view_tooltip_content, false) as LinearLayout
				child.apply {

					// set label
					val labelValue = findViewById<TextView>(R.id.gis_tooltip_view_label)
					labelValue.text = it.label

					// set snow height
					val snowHeightValue = findViewById<TextView>(R.id.gis_tooltip_view_snowheight)
					snowHeightValue.text = Html.fromHtml(
						resources.getString(R.string.gis_tooltip_snow_height)
							+ " <b>" + it.snowdepth.value + " " + it.snowdepth.unit + "</b>"
					)

					// set date
					val timeValue = findViewById<TextView>(R.id.gis_tooltip_view_time)
					timeValue.text = Html.fromHtml(
						resources.getString(R.string.gis_tooltip_time)
							+ " <b>" + it.time.value + "</b>"
					)

					// set pass count
					val passCountValue = findViewById<TextView>(R.id.gis_tooltip_view_passcount)
					passCountValue.text = Html.fromHtml(
						resources.getString(R.string.gis_tooltip_pass_count)
							+ " <b>" + it.passcount.value + "</b>"
					)

					// set vehicle id
					val tooltipVehicleValue = findViewById<TextView>(R.id.gis_tooltip_view_vehicle)
					if (it.vehicle.value != null) {
						tooltipVehicleValue.visibility = View.VISIBLE
						val vehicleValue = findViewById<TextView>(R.id.gis_tooltip_view_vehicle)
						vehicleValue.text = Html.fromHtml(
							resources.getString(R.string.gis_tooltip_vehicle) + " <b>" + it.vehicle.value + "</b>"
						)
						hasVehicleId = true
					} else {
						tooltipVehicleValue.visibility = View.GONE
					}

					map_view_tooltip_content.addView(this)
				}
			}

			// adjust tooltip size
			if (map_view_tooltip_content.childCount > 1) {
				val lp = map_view_tooltip_container.layoutParams
				lp.height = if (hasVehicleId) 155.getPx() else 135.getPx()
				map_view_tooltip_container.layoutParams = lp
			} else {
				val lp = map_view_tooltip_container.layoutParams
				lp.height = if (hasVehicleId) 120.getPx() else 100.getPx()
				map_view_tooltip_container.layoutParams = lp
			}
		}

		// The loading indicator is hidden in every case, even when there is nothing to show.
		map_loading_indicator.visibility = View.GONE
	}
}
