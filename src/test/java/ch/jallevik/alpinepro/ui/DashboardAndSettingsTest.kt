/*
 * Runs the dashboard and settings screens against the test server, with a stored login whose
 * account has only the dashboard flag. The tests check the URL the dashboard's web view loads and
 * what logout does. Logout must remove only this device's push token on the server, clear the
 * password and account but keep email and tenant, and restart at the login screen. The last test
 * checks that settings edits reach the preferences the location service requests its updates with.
 */
package ch.jallevik.alpinepro.ui

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.services.LocationUpdatesService
import ch.jallevik.alpinepro.ui.activities.DashboardActivity
import ch.jallevik.alpinepro.ui.activities.LoginActivity
import ch.jallevik.alpinepro.ui.activities.SettingsActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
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

/** The dashboard page and the settings: logout, SOS tracking settings. */
@RunWith(RobolectricTestRunner::class)
class DashboardAndSettingsTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun storeLogin() {
        // Runs before each test, so Picasso's provider exists before any screen here is built.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        HelperLogin.setDetails(app, EMAIL, PASSWORD, TENANT, account(dashboard = true))
    }

    @Test
    fun theDashboardLoadsItsPageWithLanguageHashAndTenant() {
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        // The URL carries the language en, the account's hash hash7 and the tenant as project.
        assertEquals("https://dashboard.example/content/mobile/startPageDashboardMobileApp.html?language=en&hash=hash7&project=$TENANT",
            shadowOf(activity.findViewById<WebView>(R.id.dashboard_web_view)).lastLoadedUrl)
    }

    @Test
    fun logoutDeletesThePushTokenClearsTheLoginAndOpensTheForm() {
        HelperLogin.setFirebaseMessagingToken(app, "token-1")
        // The server holds two tokens for the email; only token-1, the one stored on this device,
        // may be deleted.
        backend.server.state.pushTokens[EMAIL] = mutableSetOf("token-1", "token-2")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        activity.findViewById<Button>(R.id.settings_logout).performClick()
        // Idling runs the work that logout posts to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(setOf("token-2"), backend.server.state.pushTokens[EMAIL])
        val details = HelperLogin.getDetails(app)
        // Email and tenant stay stored for the next login, while the password becomes empty and
        // the account info null.
        assertEquals(listOf(EMAIL, "", TENANT, null), listOf(details.email, details.password, details.tenant, details.accountInfo))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // With CLEAR_TASK the login screen replaces the whole task instead of sitting above
        // settings.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aChangedTrackingSettingIsStoredAndTheServiceRequestsWithIt() {
        val service = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        // The interval is entered in seconds, so 30 gives a request interval of 30 000 ms.
        activity.findViewById<EditText>(R.id.settings_location_interval).setText("30")
        // The click turns the check box on, and the stored flag is read straight back.
        activity.findViewById<CheckBox>(R.id.settings_only_accurate).performClick()
        assertTrue(SOSEventsHelper.getTrackingOnlyWhenAccurate(app))

        // This service was built before the edit, yet its request uses the new interval, so the
        // setting is read when updates are requested.
        service.requestLocationUpdates()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        assertEquals(30_000L, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
    }
}
