/*
 * Builds SettingsActivity with stored logins and reads which items of the drawer menu are visible.
 * GIS map and settings show for both accounts, while tasks, dashboard and fleet light follow the
 * account's flags. SOS shows for the Rescuer account but not for the Driver one, although both
 * have the SOS flag. The test also checks that choosing an item starts its screen and finishes the
 * current one.
 */
package ch.jallevik.alpinepro.ui

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.SettingsActivity
import ch.jallevik.alpinepro.ui.activities.TaskManagerActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The drawer shows the items the account's module flags and role allow; an item opens its screen. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device creates the manifest's providers at start; Robolectric only on demand. */
    @Before
    fun startPicasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /**
     * Collects the ids of the top-level menu items whose isVisible is true.
     */
    private fun visibleItems(activity: SettingsActivity): Set<Int> {
        val menu = activity.findViewById<NavigationView>(R.id.sidebar_navigation_view).menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }.toSet()
    }

    @Test
    fun theDrawerShowsTheAllowedItemsAndOpensTheirScreens() {
        // Tasks and SOS are enabled with the Rescuer role, so the expected set is those two plus
        // GIS map and settings.
        HelperLogin.setDetails(app, "anna@example.org", "secret", "alpine", account(tasks = true, sos = true, roles = listOf("Rescuer")))
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        assertEquals(setOf(R.id.bottom_bar_item_tasks, R.id.bottom_bar_item_sos, R.id.bottom_bar_item_gis_map, R.id.bottom_bar_item_settings), visibleItems(activity))

        // performIdentifierAction selects the item as a tap in the drawer would.
        activity.findViewById<NavigationView>(R.id.sidebar_navigation_view).menu.performIdentifierAction(R.id.bottom_bar_item_tasks, 0)
        assertEquals(TaskManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        // SOS also needs the rescuer role
        HelperLogin.setDetails(app, "anna@example.org", "secret", "alpine", account(dashboard = true, fleet = true, sos = true, roles = listOf("Driver")))
        // A new activity is built for the replaced login; its expected set lacks SOS even though
        // sos = true.
        val driver = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(setOf(R.id.bottom_bar_item_dashboard, R.id.bottom_bar_item_fleet_light, R.id.bottom_bar_item_gis_map, R.id.bottom_bar_item_settings), visibleItems(driver))
    }
}
