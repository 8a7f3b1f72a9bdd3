/*
 * Exercises the login form against the server run by BackendRule. logIn fills in email, password
 * and tenant, clicks the button and idles the main looper. Each test then reads the stored
 * details, the push tokens the server received, the error text or the state of the activity. One
 * test attaches a java.util.logging handler to the OkHttpClient logger for the duration of a
 * login. Another test passes every ErrorCodes value through
 * Helpers.getLocalizedMessageFromErrorCode.
 */
package ch.jallevik.alpinepro.ui

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.ui.activities.DashboardActivity
import ch.jallevik.alpinepro.ui.activities.LoginActivity
import ch.jallevik.alpinepro.utils.ErrorCodes
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.Helpers
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** The login form against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun logIn(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_email).setText(email)
        activity.findViewById<EditText>(R.id.login_password).setText(password)
        activity.findViewById<EditText>(R.id.login_tenant).setText(TENANT)
        activity.findViewById<Button>(R.id.login_button).performClick()
        // Runs the work the click posted to the main looper, so the result is on screen before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun LoginActivity.error() = findViewById<TextView>(R.id.login_error).text.toString()

    @Test
    fun theSeededUserIsStoredRegistersItsPushTokenAndOpensTheDashboard() {
        val activity = logIn(EMAIL, PASSWORD)

        val details = HelperLogin.getDetails(app)
        // A successful login stores the entered credentials together with the user hash from the
        // account the server returned.
        assertEquals(listOf(EMAIL, PASSWORD, TENANT, "5f2b7c1e9a"), listOf(details.email, details.password, details.tenant, details.accountInfo?.userHash))
        val token = HelperLogin.getFirebaseMessagingToken(app)!!
        // The server holds exactly one token for the user, and it is the one the app stored.
        assertEquals(setOf(token), backend.server.state.pushTokens[EMAIL])
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLogInWritesNoCredentialsToTheLog() {
        // the release build's HTTP client logs to the platform's logger, which is java.util.logging on this host
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        // Collects every message the logger publishes during the login.
        val logged = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        // The handler is removed even if the login throws, so later tests do not add to this list.
        try { logIn(EMAIL, PASSWORD) } finally { logger.removeHandler(handler) }
        // getAuthToken returns a header value with the Basic prefix; only the encoded part after
        // the prefix is searched for, so a log line that carries it without the prefix also fails
        // the test.
        assertEquals(listOf<String>(), logged.filter { it.contains(Helpers.getAuthToken(EMAIL, PASSWORD).removePrefix("Basic ")) })
    }

    @Test
    fun aRefusedLoginShowsItsMessageAndKeepsTheForm() {
        // Three refusals: a wrong password, an account without mobile access, and an empty
        // password.
        for ((email, password, message) in listOf(
            Triple(EMAIL, "wrong", R.string.error_http_unauthorized),
            Triple("max.muster@kringsalm.example", PASSWORD, R.string.error_mobile_access_disabled),
            Triple(EMAIL, "", R.string.error_login_password_empty))) {
            val activity = logIn(email, password)
            assertEquals(app.getString(message), activity.error())
            assertFalse(activity.isFinishing)
            // The button is enabled again, so the user can retry.
            assertTrue(activity.findViewById<Button>(R.id.login_button).isEnabled)
        }
        // None of the refused logins stores its password or registers a push token.
        assertEquals("", HelperLogin.getDetails(app).password)
        assertTrue(backend.server.state.pushTokens.isEmpty())
    }

    @Test
    fun eachErrorCodeShowsItsMessage() {
        val messages = mapOf(ErrorCodes.EMAIL_EMPTY to R.string.error_login_email_empty, ErrorCodes.PASSWORD_EMPTY to R.string.error_login_password_empty,
            ErrorCodes.TENANT_EMPTY to R.string.error_login_tenant_empty, ErrorCodes.HTTP_UNAUTHORIZED to R.string.error_http_unauthorized,
            ErrorCodes.HTTP_NOT_FOUND to R.string.error_http_not_found, ErrorCodes.NO_CONNECTION to R.string.error_no_connection,
            ErrorCodes.UNKNOWN_HOST to R.string.error_no_connection, ErrorCodes.DESCRIPTION_EMPTY to R.string.error_no_description,
            ErrorCodes.MOBILE_ACCESS_DISABLED to R.string.error_mobile_access_disabled, ErrorCodes.DEFAULT to R.string.error_http_unknown)
        for (code in ErrorCodes.values()) {
            // A code without an entry in the map falls back to the message passed in, here the
            // server's text.
            val expected = messages[code]?.let { app.getString(it) } ?: "HTTP 500 Server Error"
            assertEquals(code.name, expected, Helpers.getLocalizedMessageFromErrorCode(app, code, "HTTP 500 Server Error"))
        }
        // A null code with an empty message gives the generic unknown HTTP error.
        assertEquals(app.getString(R.string.error_http_unknown), Helpers.getLocalizedMessageFromErrorCode(app, null, ""))
    }
}
