/*
 * Gives tab activities a shared toolbar and navigation drawer. A subclass sets its layout and then
 * calls initializeDrawerMenu with its title. That layout must contain the toolbar, drawer_layout
 * and sidebar_navigation_view views. The drawer header shows background and logo images fetched
 * for the logged-in account, and the menu items are shown or hidden from that account's modules
 * and roles. Picking an item starts the chosen activity and closes the current one.
 */
package ch.jallevik.alpinepro.ui.activities.base

import android.content.Intent
import android.graphics.Color
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.AccountInfo
import ch.jallevik.alpinepro.ui.activities.CollectorMapActivity
import ch.jallevik.alpinepro.ui.activities.DashboardActivity
import ch.jallevik.alpinepro.ui.activities.FleetLightActivity
import ch.jallevik.alpinepro.ui.activities.GISMapActivity
import ch.jallevik.alpinepro.ui.activities.SOSActivity
import ch.jallevik.alpinepro.ui.activities.SettingsActivity
import ch.jallevik.alpinepro.ui.activities.TaskManagerActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.px
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

/**
 * Base activity containing common menu bar handling.
 */
open class BaseTabActivity() : AppCompatActivity() {

    /**
     * Sets and initializes the menu bars the used by the activity.
     */
    fun initializeDrawerMenu(title: String) {
        // findViewById returns null if the layout has no such view, and the non-null Toolbar type
        // then makes the assignment throw.
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = title
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // The toggle links the drawer to the toolbar's navigation button. The two string resources
        // describe the open and close actions for accessibility.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.nav_app_bar_open_drawer_description,
            R.string.general_close
        )

        // set the menu color to white
        toggle.drawerArrowDrawable.color = Color.WHITE

        // Registering the toggle as the drawer's listener lets its icon follow the drawer as it
        // opens and closes.
        drawerLayout.setDrawerListener(toggle)

        val navigationView: NavigationView = findViewById(R.id.sidebar_navigation_view)

        // syncState sets the icon to match the drawer's current open or closed state.
        toggle.syncState()
        navigationView.getHeaderView(0)
        // inflateHeaderView adds a new header on every call, so this method should run only once
        // per activity.
        val header = navigationView.inflateHeaderView(R.layout.nav_header_main)
        val headerLogo: ImageView = header.findViewById(R.id.header_logo)
        val headerBackground: ImageView = header.findViewById(R.id.header_background)

        // accountInfo is nullable. When it is null, every `!= true` check below is met, so all
        // those module items are hidden.
        val details = HelperLogin.getDetails(this)
        // The image URL is built from the format string, the tenant and the background image
        // reference. A height of 0 lets Picasso keep the aspect ratio at the given width. The
        // placeholder drawable shows until the load finishes.
        Picasso.get().load(String.format(ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL, details.tenant, details.accountInfo?.backgroundImageReference))
            .resize(180.px, 0)
            .centerCrop()
            .placeholder(R.drawable.img_tasks_header3)
            .into(headerBackground)

        // The logo has no placeholder, so its view stays empty until the image arrives or if the
        // load fails.
        Picasso.get().load(String.format(ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL, details.tenant, details.accountInfo?.logoImageReference))
            .resize(320.px, 0)
            .centerCrop().into(headerLogo)

        navigationView.setNavigationItemSelectedListener(object :
            NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean { // Handle navigation view item clicks here
                // Every known item goes through startIntent, which also finishes this activity.
                // This keeps drawer switches from piling up activities on the back stack.
                when (item.itemId) {
                    R.id.bottom_bar_item_dashboard -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            DashboardActivity::class.java
                        )
                    )
                    R.id.bottom_bar_item_collector_map -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            CollectorMapActivity::class.java
                        )
                    )
                    R.id.bottom_bar_item_tasks -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            TaskManagerActivity::class.java
                        )
                    )
                    R.id.bottom_bar_item_fleet_light -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            FleetLightActivity::class.java
                        )
                    )
                    R.id.bottom_bar_item_gis_map -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            GISMapActivity::class.java
                        )
                    )
                    R.id.bottom_bar_item_sos -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            SOSActivity::class.java
                        )
                    )
                    R.id.bottom_bar_item_settings -> startIntent(
                        Intent(
                            this@BaseTabActivity,
                            SettingsActivity::class.java
                        )
                    )
                    else -> return false
                }
                // Returning true marks the item as selected. Ids not matched above return false
                // and leave the selection as it was.
                return true
            }
        })
        // A false flag and a null accountInfo are treated the same way, as a disabled module.
        if (details.accountInfo?.isDashboardModuleEnabled != true) {
            val menuItem: MenuItem =
                navigationView.menu.findItem(R.id.bottom_bar_item_dashboard)
            menuItem.isVisible = false
        }

        if (details.accountInfo?.isTasksModuleEnabled != true) {
            val menuItem: MenuItem =
                navigationView.menu.findItem(R.id.bottom_bar_item_tasks)
            menuItem.isVisible = false
        }

        if (details.accountInfo?.isFleetModuleEnabled != true) {
            val menuItem: MenuItem =
                navigationView.menu.findItem(R.id.bottom_bar_item_fleet_light)
            menuItem.isVisible = false
        }

        // SOS stays visible only when the module is enabled and the account's roles contain the
        // rescuer role. If either check fails, the item is hidden.
        if (details.accountInfo?.isSOSModuleEnabled != true || details.accountInfo?.roles?.contains(AccountInfo.RoleRescuer) != true) {
            val menuItem: MenuItem =
                navigationView.menu.findItem(R.id.bottom_bar_item_sos)
            menuItem.isVisible = false
        }

        // The collector map is always hidden
        val menuItem: MenuItem =
            navigationView.menu.findItem(R.id.bottom_bar_item_collector_map)
        // This item is hidden whatever the account says, although its selection handler above
        // still exists.
        menuItem.isVisible = false
    }

    /**
     * Method to start an intent and finish the current activity.
     *
     * @param intent    Intent to start.
     */
    private fun startIntent(intent: Intent) {
        this@BaseTabActivity.startActivity(intent)
        // Finishing after the start means pressing back in the new activity does not return to
        // this one.
        this@BaseTabActivity.finish()
    }
}
