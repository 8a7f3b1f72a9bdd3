/*
 * Drives the GIS and collector map screens under Robolectric, whose WebView runs no JavaScript.
 * The PageWebView shadow queues each script the activity evaluates, and the tests read and answer
 * those scripts in order through page.answer, taking the part of the map page. Each test builds a
 * screen, finishLoading reports the page as loaded, and then the set-up scripts, the layer panel
 * and the Android JavaScript interface are driven through clicks, gpsFix positions and the calls
 * the page itself would make. The helpers at the end log in the seeded user, idle the main looper
 * and search view trees for visible texts and list rows. Capabilities and users come from
 * BackendRule's server state, which some tests edit before the screen loads it.
 */
package ch.jallevik.alpinepro.ui

import android.Manifest
import backend.Json
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.*
import ch.jallevik.alpinepro.models.AccountInfo
import ch.jallevik.alpinepro.models.Layer
import ch.jallevik.alpinepro.models.LayerGroup
import ch.jallevik.alpinepro.ui.adapters.GISMapLayersRecyclerViewAdapter
import ch.jallevik.alpinepro.ui.activities.CollectorMapActivity
import ch.jallevik.alpinepro.ui.activities.GISMapActivity
import ch.jallevik.alpinepro.ui.activities.LoginActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.viewmodels.CMapViewModel.InteractionState.*
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.squareup.moshi.Moshi
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.TimeUnit

/** The GIS map, chosen in the drawer of the seeded user's first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class GISMapActivityTest {
    /**
     * Serves the capabilities, the user and the resources the screens load.
     */
    @get:Rule val backend = BackendRule()

    /**
     * Stores the seeded user's login before each test, so the start screen moves straight on to a
     * section.
     */
    @Before
    fun logIn() = logInSeededUser(backend)

    /** Starts the app, opens the GIS map from the first screen's drawer and lets its page finish loading. */
    private fun openMap(): Pair<ActivityController<GISMapActivity>, WebView> {
        // With a stored login, the login screen starts the first section; the intent it started is
        // used to build that screen.
        val start = shadowOf(Robolectric.buildActivity(LoginActivity::class.java).setup().get()).nextStartedActivity
        // The first section is not known in advance, so its class is loaded from the component
        // name of the started intent; the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        val first = Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<Activity>, start).setup().get()
        // Fires the GIS map item of that screen's navigation menu, as a tap on it would.
        first.findViewById<NavigationView>(R.id.sidebar_navigation_view).menu.performIdentifierAction(R.id.bottom_bar_item_gis_map, 0)
        val controller = Robolectric.buildActivity(GISMapActivity::class.java, shadowOf(first).nextStartedActivity).setup()
        // Every test starts from a map whose page has already been reported as loaded.
        return controller to controller.get().findViewById<WebView>(R.id.openlayers_map).apply { finishLoading() }
    }

    @Test
    fun theMapSetsUpTheLayersOfTheCapabilitiesAndSendsTheChangesOfThePanel() {
        val (controller, map) = openMap()
        val activity = controller.get()
        assertEquals("https://web.mapservice.example/content/mobile/startPageOlMobileApp.html?language=de", map.page.lastLoadedUrl)
        // Answering with the default null runs each callback, and the callbacks queue the later
        // set-up scripts, so one call returns the whole chain in order.
        val setUp = map.page.answer()
        // The first script is long, so only its start and its request to the strings handler are
        // checked.
        assertTrue(setUp[0], setUp[0].startsWith("var unit = 'meter';") && setUp[0].contains("StringsHandler.ashx?languageCode=en"))
        // Exact order: map creation with extent and projection, then the layers added with
        // opacity, index and visibility, the interaction set-up, live tracking of the groomers
        // every 60, and finally each layer's properties with addInteraction or removeInteraction
        // depending on its visibility.
        assertEquals(listOf(
            "map = new MapAlpinePro('map', [1200000, 5930000, 1330000, 6040000], 'EPSG:3857', '+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +wktext +no_defs', 'm', [1260000, 5980000, 1275000, 5995000]);",
            "map.addOSMLayer('osm', 1.0, 0, true);map.addWMSLayer('slopes', 'https://geoserver.example/geoserver/wms', 'kringsalm:slopes', { 'TILED': true }, 'EPSG:3857', 0.8, 1, false, '', {});",
            "initializeInteraction();", "", "", "initializeInteraction();",
            "CreateLiveLayerTracking(map, 'groomers', 'https://geoserver.example/geoserver/wfs', 60);StartTracking('groomers');",
            "map.setCommonLayerPropertiesWithId('osm', 1.0, 0, true);addInteraction('osm');map.setCommonLayerPropertiesWithId('slopes', 0.8, 1, false);removeInteraction('slopes');",
            "map.setCommonLayerPropertiesWithId('groomers', 1.0, 2, true);addInteraction('groomers');StartTracking('groomers');"), setUp.drop(1))

        // the layers panel: data and GIS tabs; the slopes shown at half opacity, sent when the panel closes
        activity.findViewById<View>(R.id.map_button_layers).performClick()
        idle()
        val tabs = activity.findViewById<TabLayout>(R.id.map_tab_layout)
        assertEquals(listOf("Data", "GIS"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val pager = activity.findViewById<View>(R.id.map_view_pager)
        // Opacity is shown as a percentage of the layer's 0 to 1 value: 1.0 reads 100% and 0.8
        // reads 80%.
        assertTrue(pager.texts().containsAll(listOf("Live data", "Snow groomers", "100%", "Base maps", "Street map", "Slopes", "80%")))
        val slopes = pager.row(R.id.layer_title, "Slopes")
        slopes.findViewById<CheckBox>(R.id.layer_toggle_visibility).performClick()
        // Setting progress directly only changes the panel's model; nothing is sent to the page
        // yet.
        slopes.findViewById<SeekBar>(R.id.layer_property_opacity_slider).progress = 50
        // The empty answer shows that no script is queued while the panel is open.
        assertEquals(listOf<String>(), map.page.answer())
        activity.findViewById<View>(R.id.gis_map_layers_panel_close).performClick()
        idle()
        // Closing the panel sends every layer's properties. Slopes now carry 0.5 from the slider's
        // 50 and true from the toggle, so addInteraction replaces the earlier removeInteraction.
        assertEquals(listOf(
            "map.setCommonLayerPropertiesWithId('osm', 1.0, 0, true);addInteraction('osm');map.setCommonLayerPropertiesWithId('slopes', 0.5, 1, true);addInteraction('slopes');",
            "map.setCommonLayerPropertiesWithId('groomers', 1.0, 2, true);addInteraction('groomers');StartTracking('groomers');"), map.page.answer())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.map_layers_panel).visibility)

        // the legend lists the visible layers that have legend items
        activity.findViewById<View>(R.id.map_button_legend).performClick()
        idle()
        // The layer title comes first, followed by its two legend entries.
        assertEquals(listOf("Slopes", "Open", "Closed"), activity.findViewById<View>(R.id.map_legend_recycler_view).texts())
    }

    @Test
    fun aFixMovesTheUserAndAMapClickShowsTheTooltip() {
        val (controller, map) = openMap()
        val activity = controller.get()
        map.page.answer()
        // gpsFix idles the looper, so the location script is already queued when the button is
        // clicked.
        gpsFix(47.26, 11.39)
        activity.findViewById<View>(R.id.map_button_zoom_to_user_location).performClick()
        // Zooming to the user animates to level 15 here, while the collector map uses 19.
        assertEquals(listOf("map.updateUserLocation(47.26, 11.39);", "map.animateToUserLocation(15);"), map.page.answer())

        // The interface is taken as registered on the WebView, so each call goes through the same
        // object the page would use.
        val android = map.page.getJavascriptInterface("Android") as GISMapActivity.WebAppInterface
        val tooltip = activity.findViewById<View>(R.id.map_view_tooltip_container)
        // Starting a feature request shows the loading indicator and keeps the tooltip hidden
        // until the answer arrives.
        android.onStartGetFeatureInfo()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.map_loading_indicator).visibility)
        assertEquals(View.GONE, tooltip.visibility)
        // Two layers; the second has a null vehicle value, and that vehicle line is left out of
        // the tooltip.
        android.onGetFeatureInfo("""{"layers":[
            {"label":"Piste 4","snowdepth":{"value":62.5,"unit":"cm"},"time":{"value":"2020-02-03 07:10","unit":""},"passcount":{"value":3,"unit":""},"vehicle":{"value":"PB1","description":"Groomer"}},
            {"label":"Piste 5","snowdepth":{"value":40,"unit":"cm"},"time":{"value":"2020-02-02 18:00","unit":""},"passcount":{"value":1,"unit":""},"vehicle":{"value":null,"description":""}}]}""")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.map_loading_indicator).visibility)
        assertEquals(View.VISIBLE, tooltip.visibility)
        // Numbers are printed as doubles, so a snow height of 40 reads 40.0 and a pass count of 3
        // reads 3.0.
        assertEquals(listOf("Piste 4", "Snow height: 62.5 cm", "Time: 2020-02-03 07:10", "Pass count: 3.0", "Vehicle: PB1",
            "Piste 5", "Snow height: 40.0 cm", "Time: 2020-02-02 18:00", "Pass count: 1.0"), tooltip.texts())
        // The tooltip height is 155 dp converted to pixels: at density 1.0 that is 155, at 2.0 it
        // is 310.
        assertEquals((155 * activity.resources.displayMetrics.density).toInt(), tooltip.layoutParams.height)

        // an answer that doesn't parse leaves the tooltip hidden
        android.onStartGetFeatureInfo()
        // A snowdepth given as a string instead of an object does not parse; the loading indicator
        // is still hidden afterwards.
        android.onGetFeatureInfo("""{"layers":[{"label":"Piste 4","snowdepth":"deep"}]}""")
        assertTrue(tooltip.visibility == View.GONE && activity.findViewById<View>(R.id.map_loading_indicator).visibility == View.GONE)
    }

    @Test
    fun pausingStopsTheUserLocationUntilResumed() {
        val (controller, map) = openMap()
        map.page.answer()
        // While the screen is paused, a new position queues no script.
        controller.pause()
        gpsFix(47.26, 11.39)
        assertEquals(listOf<String>(), map.page.answer())
        controller.resume()
        gpsFix(47.27, 11.4)
        // After resume only the new position is sent; the one received during the pause is not
        // replayed.
        assertEquals(listOf("map.updateUserLocation(47.27, 11.4);"), map.page.answer())
    }

    @Test
    fun aLayerRowBoundAgainOrShiftedChangesOnlyItsOwnLayer() {
        // Disables the second child of the first GIS group, the slopes, before the screen loads
        // its capabilities.
        @Suppress("UNCHECKED_CAST")
        ((backend.server.state.gisCapabilities["gis"] as List<Json>)[0]["childs"] as List<Json>)[1]["enabled"] = false
        val (controller, map) = openMap()
        val activity = controller.get()
        map.page.answer()
        activity.findViewById<View>(R.id.map_button_layers).performClick()
        idle()
        val pager = activity.findViewById<View>(R.id.map_view_pager)
        // The row's parent is the list of the GIS tab.
        val list = pager.row(R.id.layer_title, "Street map").parent as RecyclerView
        val adapter = list.adapter as GISMapLayersRecyclerViewAdapter
        // The first GIS group holds the street map and then the slopes, the same objects the
        // adapter's rows change.
        val (street, slopes) = activity.viewModel.capabilities!!.gisLayers!![0].layers

        // a row of the disabled slopes, recycled for the street map, shows the street map's own state
        val row = adapter.createViewHolder(list, GISMapLayersRecyclerViewAdapter.TYPE_LAYER)
        adapter.bindViewHolder(row, 2)
        adapter.bindViewHolder(row, 1)
        // Binding changes no model value, so the slopes keep the 80 they were loaded with.
        assertEquals(80, slopes.opacity)
        // The lowered alpha of the disabled slopes must not remain on the reused row.
        assertEquals(1f, row.itemView.findViewById<View>(R.id.layer_toggle_visibility).alpha)
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.layer_toggle_properties).visibility)

        // once the section row above is removed, the street map's checkbox still toggles the street map
        adapter.remove(0)
        idle()
        pager.row(R.id.layer_title, "Street map").findViewById<CheckBox>(R.id.layer_toggle_visibility).performClick()
        // The street map was visible and is now hidden, and the slopes stay hidden as they were
        // loaded.
        assertEquals(false to false, street.visible to slopes.visible)
    }

    @Test
    fun leavingStoresTheViewAndVisibleLayersThatTheNextVisitRestores() {
        val (controller, map) = openMap()
        map.page.answer()
        controller.get().findViewById<View>(R.id.map_button_layers).performClick()
        idle()
        // Hides the street map, so the stored visibility differs from the capabilities.
        controller.get().findViewById<View>(R.id.map_view_pager).row(R.id.layer_title, "Street map").findViewById<CheckBox>(R.id.layer_toggle_visibility).performClick()
        // Stopping the screen asks the page for its view extent, and the answer given here is what
        // gets stored.
        controller.pause().stop()
        assertEquals(listOf("(function() { return map.getViewExtent(); })();"),
            map.page.answer { """{"center":[1267000.5,5987000],"extent":[1260000,5980000,1275000,5995000],"resolution":4.5,"rotation":0}""" })

        val restored = openMap().second.page.answer()
        // The stored centre, resolution and rotation come back through setViewExtent right after
        // the map is created and before the layers; the extent itself is not sent.
        assertEquals("map.setViewExtent([1267000.5, 5987000.0], 4.5, 0.0);", restored[2])
        // The street map is added hidden, as it was left on the last visit.
        assertEquals("map.addOSMLayer('osm', 1.0, 0, false);map.addWMSLayer('slopes', 'https://geoserver.example/geoserver/wms', 'kringsalm:slopes', { 'TILED': true }, 'EPSG:3857', 0.8, 1, false, '', {});", restored[3])
    }

    @Test
    fun the3DButtonSwitchesPageAndIconAndSetsUpThe3DMap() {
        val (controller, map) = openMap()
        map.page.answer()
        val button = controller.get().findViewById<ImageView>(R.id.map_button_3D)
        button.performClick()
        // After the switch, the button shows the 2D icon.
        assertEquals(R.drawable.ic_map_button_2d, shadowOf(button.drawable).createdFromResId)
        assertEquals("https://web.mapservice.example/content/mobile/startPageCesiumMobileApp.html", map.page.lastLoadedUrl)
        map.finishLoading()
        // On the 3D page, visible layers are added as image layers and the hidden slopes are
        // removed.
        assertEquals(listOf(
            "var map = new MapCesium('map', [1260000, 5980000, 1275000, 5995000], [1200000, 5930000, 1330000, 6040000], new Projection('EPSG:3857', '+proj=merc +a=6378137 +b=6378137 +lat_ts=0 +lon_0=0 +x_0=0 +y_0=0 +k=1 +units=m +nadgrids=@null +wktext +no_defs'), 'EPSG:3857');",
            "map.addImageLayer('osm', '', \"APx\", 0, \"image/png\");map.removeImageLayer('slopes');",
            "map.addImageLayer('groomers', 'https://geoserver.example/geoserver/wfs', \"APx\", 2, \"image/png\");"), map.page.answer().drop(1))
    }

    @Test
    fun eachLayerTypeGetsItsScript() {
        val (controller, map) = openMap()
        map.page.answer()
        // Builds a layer whose text fields are all derived from its id, so each type's script
        // shows which fields it uses.
        fun layer(id: String, type: String, interval: Long = 0, visible: Boolean = true) =
            Layer(id, type, "https://tiles.example/$id", "ws:$id", "grid", "default", "(c)", "2020", "EPSG:3857", id, null, 60, interval, visible, true, 3)
        val layers = listOf(layer("o", "OSMLayer"), layer("s", "SystemVectorLayer", visible = false), layer("w", "WMSLayer"), layer("x", "XYZLayer"),
            layer("b", "BasemapAtLayer"), layer("t", "WMTSLayer"), layer("k", "KMLLayer"), layer("live", "SystemVectorLayer", 30000), layer("off", "WMSLayer", 5000, false))
        // Calls initializeLayers directly with one group that has a layer of every type; the
        // callback is not needed here.
        controller.get().initializeLayers(listOf(LayerGroup("All", layers))) {}
        // Opacity 60 is sent as 0.6. The layer live appears only as live tracking, with its 30000
        // ms interval sent as 30. The hidden layer off is added as WMS and gets tracking at 5,
        // without StartTracking. The KML layer yields no script.
        assertEquals(listOf(
            "map.addOSMLayer('o', 0.6, 3, true);" +
                "map.addSystemVectorLayer('s', 'https://tiles.example/s', 'ws:s', { 'TILED': true }, 'EPSG:3857', 0.6, 3, false, '');" +
                "map.addWMSLayer('w', 'https://tiles.example/w', 'ws:w', { 'TILED': true }, 'EPSG:3857', 0.6, 3, true, '', {});" +
                "map.addXYZLayer('x', 'https://tiles.example/x', 0.6, 3, true);" +
                "map.mobileAddBasemapAtLayer('b', 'https://tiles.example/b', 'ws:b', 'grid', 'default', '2020', '(c)', '60', '3', 'true', '');" +
                "map.mobileAddWMTSLayer('t', 'https://tiles.example/t', 'ws:t', 'grid', 'default', '2020', '(c)', '60', '3', 'true', '');" +
                "map.addWMSLayer('off', 'https://tiles.example/off', 'ws:off', { 'TILED': true }, 'EPSG:3857', 0.6, 3, false, '', {});",
            "initializeInteraction();",
            "CreateLiveLayerTracking(map, 'live', 'https://tiles.example/live', 30);StartTracking('live');CreateLiveLayerTracking(map, 'off', 'https://tiles.example/off', 5);"),
            map.page.answer())
    }
}

/** The collector map, started directly (its drawer item is hidden on purpose). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class CollectorMapActivityTest {
    @get:Rule val backend = BackendRule()
    private lateinit var activity: CollectorMapActivity
    private lateinit var map: WebView
    /**
     * Read from the WebView's shadow on each use, since map is only set in open.
     */
    private val android get() = shadowOf(map).getJavascriptInterface("Android") as CollectorMapActivity.WebAppInterface
    /**
     * The view model's current interaction state.
     */
    private val state get() = activity.viewModel.interactionState.value

    /** Starts the screen with the seeded user, lets its page finish loading and answers the set-up. */
    @Before
    fun open() {
        logInSeededUser(backend)
        activity = Robolectric.buildActivity(CollectorMapActivity::class.java).setup().get()
        map = activity.findViewById(R.id.collector_map)
        assertEquals("https://maps.collector.example/data/map/", map.page.lastLoadedUrl)
        map.finishLoading()
        val setUp = map.page.answer()
        // Only the start and end of the long set-up script are checked: the map in EPSG:31255, and
        // the point and polyline layers added to the interaction.
        assertTrue(setUp[0], setUp[0].startsWith("map = new MapAlpinePro('map', [-146254, 238572, -145724, 238942], 'EPSG:31255'") &&
            setUp[0].endsWith("interaction = new Interaction(map.map, wfslPoint);\ninteraction.addLayer(wfslPoint, \"Point\");\ninteraction.addLayer(wfslPolyline, \"LineString\");"))
        assertEquals(listOf("interaction.addSelection();"), setUp.drop(1))
        // The screen opens ready to select features.
        assertEquals(SELECTING, state)
    }

    /**
     * Each click idles the main looper, so its effects can be seen by the next check.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Selects feature 101 the way the page does, with three properties and one title attachment on
     * the server's download path.
     */
    private fun selectSign() {
        android.onSelectElement("101", """{"properties":[{"title":"Text","key":"text","value":"Slow"},{"title":"State","key":"state","value":"good"},""" +
            """{"title":"Posted","key":"posted","value":"2019"}],"attachments":[{"type":"title","path":"${backend.server.url}kringsalm/mobile/Resource/Download/1"}]}""")
        idle()
    }

    @Test
    fun aSelectedFeatureShowsItsDetailsAndTheUserPositionFollowsTheState() {
        gpsFix(47.26, 11.39)
        // Zoom level 19 here, closer than on the GIS map.
        click(R.id.cm_show_user_location)
        assertEquals(listOf("map.updateUserLocation(47.26, 11.39);", "map.animateToUserLocation(19);"), map.page.answer())

        selectSign()
        assertEquals(SELECTED, state)
        assertTrue(shown(R.id.cm_selected_attribute_view) && shown(R.id.cm_modify_feature) && !shown(R.id.cm_add))
        // The title and the group icon come from the capabilities for the selected type.
        assertEquals("Sign", activity.findViewById<TextView>(R.id.cm_selected_attribute_title).text.toString())
        assertEquals(R.drawable.ic_cm_attribute_group_100, shadowOf(activity.findViewById<ImageView>(R.id.cm_selected_attribute_icon).drawable).createdFromResId)
        click(R.id.cm_selected_attribute_view)
        assertEquals(listOf("Text: Slow", "State: good", "Posted: 2019"), activity.findViewById<View>(R.id.cm_selected_attribute_details).texts().filter { it.isNotEmpty() })
        // One attachment gives one gallery item.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.cm_selected_attribute_gallery).adapter!!.itemCount)

        android.onDeselectElement()
        idle()
        assertEquals(SELECTING, state)
        // Deselecting hides the details and brings the add button back.
        assertTrue(!shown(R.id.cm_selected_attribute_view) && shown(R.id.cm_add))
    }

    @Test
    fun aFeatureIsCreatedWithTheChosenAttributeAndItsProperties() {
        click(R.id.cm_add)
        val panel = activity.findViewById<View>(R.id.collector_map_attributes_panel)
        assertTrue(panel.texts().containsAll(listOf("Predefined", "Custom", "Signs", "Fences")))
        panel.row(R.id.cm_attribute_group_title, "Signs").performClick()
        idle()
        fun sign() = panel.row(R.id.cm_attribute_title, "Sign")
        sign().findViewById<View>(R.id.cm_attribute_title_layout).performClick()
        idle()
        // Quotes and a non-ASCII dash check the escaping all the way into the page script.
        sign().findViewById<EditText>(R.id.cm_property_text).setText("Achtung \"Lawine\" – Weg 7")
        // Index 1 of the state list, which the selection below shows as damaged.
        sign().findViewById<Spinner>(R.id.cm_property_list_value).setSelection(1)
        sign().findViewById<View>(R.id.cm_attribute_properties_select).performClick()
        idle()

        // The chosen attribute is serialised to exactly this string, key order and spacing
        // included.
        val properties = """{"properties": [{"title":"Text", "key":"text", "value":"Achtung \"Lawine\" – Weg 7"}, {"title":"State", "key":"state", "value":"damaged"}]}"""
        assertEquals(properties, activity.viewModel.selectedValue.value)
        assertEquals(CREATING, state)
        assertTrue(!shown(R.id.collector_map_attributes_panel) && shown(R.id.cm_selected_attribute_view) && shown(R.id.cm_save_feature) && !shown(R.id.cm_delete_feature))
        // The properties are escaped twice for the single-quoted JavaScript string: each backslash
        // is doubled first, and then each double quote gets a backslash.
        assertEquals(listOf("interaction.removeAll();\ninteraction.addCreate('Point', 101, function () { }, function (feature) {\n" +
            "    feature.set('PROPERTIES', '${properties.replace("\\", "\\\\").replace("\"", "\\\"")}');\n    feature.set('TYPE', 101);\n    feature.set('CREATIONDATE', 'DATE');\n" +
            "    feature.set('TENANT_ID', '1');\n});\ninteraction.addSnap();"),
            map.page.answer().map { it.replace(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), "DATE") })
        // the typed text, quotes and all, reads back in the selected panel
        click(R.id.cm_selected_attribute_view)
        assertEquals(listOf("Text: Achtung \"Lawine\" – Weg 7", "State: damaged"), activity.findViewById<View>(R.id.cm_selected_attribute_details).texts().filter { it.isNotEmpty() })

        // the user position is added to the new feature; save keeps creating, close goes back to selecting
        click(R.id.cm_show_user_location)
        // The location click only queues its script; saving sends both scripts, and the state
        // stays CREATING for the next feature.
        click(R.id.cm_save_feature)
        assertEquals(listOf("interaction.createFeature(map.getUserLocationText());", "interaction.saveTransaction();"), map.page.answer())
        assertEquals(CREATING, state)
        click(R.id.cm_close_attribute_view)
        // Closing cancels the open transaction before switching back to selection.
        assertEquals(listOf("interaction.cancelTransaction();", "interaction.removeAll();", "interaction.addSelection();"), map.page.answer())
        assertEquals(SELECTING, state)
    }

    @Test
    fun aPropertyOfAnotherTypeLeavesTheOthersWithTheirOwnTitles() {
        @Suppress("UNCHECKED_CAST")
        val sign = ((backend.server.state.collectorCapabilities["groups"] as List<Json>)[0]["attributes"] as List<Json>)[0]
        @Suppress("UNCHECKED_CAST")
        (sign["properties"] as MutableList<Json>).add(0, mutableMapOf("type" to "date", "key" to "posted", "title" to "Posted",
            "value" to "2019", "editable" to "false", "regex" to "", "regex_validation_text" to ""))
        activity.viewModel.loadCapabilities()
        click(R.id.cm_add)
        val panel = activity.findViewById<View>(R.id.collector_map_attributes_panel)
        panel.row(R.id.cm_attribute_group_title, "Signs").performClick()
        idle()
        panel.row(R.id.cm_attribute_title, "Sign").findViewById<View>(R.id.cm_attribute_title_layout).performClick()
        idle()
        panel.row(R.id.cm_attribute_title, "Sign").findViewById<EditText>(R.id.cm_property_text).setText("Slow")
        panel.row(R.id.cm_attribute_title, "Sign").findViewById<View>(R.id.cm_attribute_properties_select).performClick()
        // The selection holds only text and state, each with its own title; the inserted date
        // property is left out.
        assertEquals("""{"properties": [{"title":"Text", "key":"text", "value":"Slow"}, {"title":"State", "key":"state", "value":"good"}]}""",
            activity.viewModel.selectedValue.value)
    }

    @Test
    fun aFailedCapabilitiesLoadHidesTheLoadingIndicator() {
        // With the server stopped the load fails, and the indicator must still end up hidden.
        backend.server.stop()
        activity.viewModel.loadCapabilities()
        idle()
        assertTrue(!shown(R.id.collector_map_loading_indicator))
    }

    @Test
    fun editSaveDeleteAndBackSendTheirCallsAndReturnToSelecting() {
        selectSign()
        click(R.id.cm_modify_feature)
        assertEquals(EDITING, state)
        // Modify adds the modify and snap interactions.
        assertEquals(listOf("interaction.addModify();", "interaction.addSnap();"), map.page.answer())
        assertTrue(listOf(R.id.cm_save_feature, R.id.cm_delete_feature, R.id.cm_feature_delete_vertex, R.id.cm_close_attribute_view).all { shown(it) } && !shown(R.id.cm_modify_feature))

        // the delete-vertex mode: the page answers the toggle, the button shows it
        click(R.id.cm_feature_delete_vertex)
        assertEquals(listOf("interaction.toggleDeleteFeature();"), map.page.answer())
        val vertex = activity.findViewById<FloatingActionButton>(R.id.cm_feature_delete_vertex)
        // The page sets the delete-vertex flag, and the button's tint follows it: accent when on,
        // the options colour when off.
        for ((on, colour) in listOf(true to R.color.colorAccent, false to R.color.colorOptions)) {
            android.onSetDeleteVertices(on)
            assertEquals(activity.getColor(colour), vertex.backgroundTintList!!.defaultColor)
        }

        click(R.id.cm_save_feature)
        // Saving an edit sends the properties with their quotes escaped, saves the transaction and
        // switches back to selection.
        assertEquals(listOf("interaction.updateProperties('${activity.viewModel.selectedValue.value!!.replace("\"", "\\\"")}');",
            "interaction.saveTransaction();", "interaction.removeAll();", "interaction.addSelection();"), map.page.answer())
        assertEquals(SELECTING, state)

        selectSign()
        click(R.id.cm_modify_feature)
        click(R.id.cm_delete_feature)
        // Delete is one script made of three calls, followed by the snap and selection set-up.
        assertEquals(listOf("interaction.addModify();", "interaction.deleteSelectedFeatures();\ninteraction.saveTransaction();\ninteraction.removeAll();",
            "interaction.addSnap();", "interaction.addSelection();"), map.page.answer())
        assertEquals(SELECTING, state)

        selectSign()
        click(R.id.cm_modify_feature)
        // Back during editing cancels the transaction and returns to selecting; a second back
        // finishes the screen.
        activity.onBackPressed()
        assertEquals(listOf("interaction.addModify();", "interaction.cancelTransaction();", "interaction.addSnap();", "interaction.removeAll();", "interaction.addSelection();"), map.page.answer())
        assertEquals(SELECTING, state)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

/**
 * Robolectric's WebView runs no script: this shadow keeps every script handed to evaluateJavascript
 * with its callback, so a test can answer them in order as the page would.
 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    /**
     * Scripts wait here, each with its callback, until a test calls answer.
     */
    private val pending = ArrayDeque<Pair<String, ValueCallback<String>?>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Stored trimmed and without common indentation, so multi-line scripts compare without
        // their source indentation.
        pending.add(script.trimIndent().trim() to callback)
    }

    /** Answers the waiting scripts, and those their callbacks send, in order; returns them. */
    fun answer(result: (String) -> String = { "null" }): List<String> {
        val scripts = mutableListOf<String>()
        // Loops until the queue is empty, so scripts that a callback queues while being answered
        // are returned in the same call, after those already waiting.
        while (pending.isNotEmpty()) {
            val (script, callback) = pending.removeFirst()
            scripts.add(script)
            // A null callback is skipped; result receives each script, and whatever it returns
            // becomes the page's answer, null by default.
            callback?.onReceiveValue(result(script))
        }
        return scripts
    }
}

/**
 * This WebView's shadow as a PageWebView; it only works in classes configured with that shadow.
 */
val WebView.page: PageWebView get() = Shadow.extract(this)

/** The page has loaded, as the WebView reports it. */
fun WebView.finishLoading() = page.webViewClient.onPageFinished(this, page.lastLoadedUrl)

/** The seeded user's login as the app stores it, location allowed, Picasso started as on a device. */
fun logInSeededUser(backend: BackendRule) {
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    // Parses the first seeded user's Account entry with Moshi into AccountInfo, so the stored
    // login matches the one the server returns.
    HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, Moshi.Builder().build().adapter(AccountInfo::class.java).fromJsonValue(backend.server.state.users[0]["Account"]))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Sets only latitude and longitude, then idles the looper so the screen has handled the position
 * before the next check.
 */
fun gpsFix(latitude: Double, longitude: Double) {
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).also { it.latitude = latitude; it.longitude = longitude })
    idle()
}

/**
 * Advances the main looper by one second and runs the tasks due in that time.
 */
fun idle() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

/**
 * The view and all its descendants, depth-first, each parent before its children.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())
/**
 * Texts of TextViews whose own visibility is VISIBLE, in tree order and including empty ones; a
 * hidden parent does not exclude them.
 */
fun View.texts() = all().filter { it is TextView && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }

/** The list row whose title view shows the title. */
fun View.row(titleId: Int, title: String) = all().first { it.parent is RecyclerView && it.findViewById<TextView>(titleId)?.text?.toString() == title }
