/*
 * Checks what the start screen does with stored login details. After logout, the form is filled
 * with the stored email and tenant and an empty password. A stored login with account info starts
 * the dashboard when it is enabled and the GIS map otherwise. A password stored without account
 * info keeps the form open.
 */
package ch.jallevik.alpinepro.ui

import android.widget.EditText
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.DashboardActivity
import ch.jallevik.alpinepro.ui.activities.GISMapActivity
import ch.jallevik.alpinepro.ui.activities.LoginActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start shows the login form, or opens the first enabled section of a stored login. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun afterLogoutTheFormShowsTheStoredEmailAndTenant() {
        HelperLogin.setDetails(app, "anna@example.org", "secret", "alpine", account(dashboard = true))
        HelperLogin.logout(app)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // After logout, the login screen stays open instead of moving on.
        assertFalse(activity.isFinishing)
        assertEquals("anna@example.org", activity.findViewById<EditText>(R.id.login_email).text.toString())
        assertEquals("alpine", activity.findViewById<EditText>(R.id.login_tenant).text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.login_password).text.toString())
    }

    @Test
    fun aStoredLoginOpensTheFirstEnabledSection() {
        // Both cases run in one test; the second setDetails overwrites the first, so each pass
        // sees only its own account.
        for ((dashboard, section) in listOf(true to DashboardActivity::class.java, false to GISMapActivity::class.java)) {
            HelperLogin.setDetails(app, "anna@example.org", "secret", "alpine", account(dashboard = dashboard))

            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

            // The class name of the started activity shows which section was chosen.
            assertEquals(section.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun aStoredPasswordWithoutAccountInfoIsNoLogin() {
        HelperLogin.setDetails(app, "anna@example.org", "secret", "alpine", null)

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // The screen does not finish, and the email is still filled in.
        assertFalse(activity.isFinishing)
        assertEquals("anna@example.org", activity.findViewById<EditText>(R.id.login_email).text.toString())
    }
}
