/*
 * Runs the login view model against BackendRule's server. Empty fields are reported before any
 * request, and a good login keeps the account info. A wrong password, an unknown tenant and
 * disabled mobile access each give their error code, and a stopped server gives NO_CONNECTION.
 */
package ch.jallevik.alpinepro.viewmodels

import backend.BackendServer
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.network.UserApi
import ch.jallevik.alpinepro.utils.ErrorCodes

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    @get:Rule
    val backend = BackendRule()

    /**
     * Results are read as soon as getAccountInfo returns, with no waiting.
     */
    private fun login(email: String = EMAIL, password: String = PASSWORD, tenant: String = TENANT) = LoginViewModel().apply {
        this.email = email
        this.password = password
        this.tenant = tenant
        getAccountInfo()
    }

    @Test
    fun getAccountInfoReportsTheFirstEmptyFieldAndSendsNothing() {
        val viewModel = LoginViewModel()
        val calls = mutableListOf<String>()
        // Every API method call is recorded and answers null, so an empty record shows that no
        // request was made.
        viewModel.api = Proxy.newProxyInstance(UserApi::class.java.classLoader, arrayOf(UserApi::class.java)) { _, method, _ ->
            calls.add(method.name)
            null
        } as UserApi

        // All three fields are empty, and the email is reported first.
        viewModel.getAccountInfo()
        assertEquals(ErrorCodes.EMAIL_EMPTY, viewModel.errorCode.value)

        viewModel.email = "anna@example.com"
        viewModel.tenant = "alps"
        // Email and tenant are set, and the password is still empty.
        viewModel.getAccountInfo()
        assertEquals(ErrorCodes.PASSWORD_EMPTY, viewModel.errorCode.value)

        viewModel.password = "secret"
        viewModel.tenant = ""
        // The tenant is emptied after the password is set, leaving only the tenant empty.
        viewModel.getAccountInfo()
        assertEquals(ErrorCodes.TENANT_EMPTY, viewModel.errorCode.value)

        assertEquals(emptyList<String>(), calls)
        assertNull(viewModel.checkingCredentials.value)
    }

    @Test
    fun loginKeepsTheAccountInfo() {
        val viewModel = login()
        assertEquals(true, viewModel.isAuthenticated.value)
        with(viewModel.accountInfo) {
            assertEquals("Anna", firstName)
            assertEquals("5f2b7c1e9a", userHash)
            assertEquals(listOf("Rescuer", "TaskManager", "Driver"), roles)
            assertEquals(1L, logoImageReference)
            assertEquals(true, isFleetModuleEnabled && isTasksModuleEnabled && isSOSModuleEnabled)
        }
    }

    @Test
    fun wrongPasswordOrTenantIsAnError() {
        // The backend answers 401 for the wrong password and 404 for a path under an unknown
        // tenant.
        assertEquals(ErrorCodes.HTTP_UNAUTHORIZED, login(password = "wrong").errorCode.value)
        assertEquals(ErrorCodes.HTTP_NOT_FOUND, login(tenant = "elsewhere").errorCode.value)
    }

    @Test
    fun disabledMobileAccessIsRefused() {
        // This account is not mobile-enabled. The backend still answers Account/Info for it, since
        // that route comes before its 403 check.
        val viewModel = login(email = "max.muster@kringsalm.example")
        assertEquals(ErrorCodes.MOBILE_ACCESS_DISABLED, viewModel.errorCode.value)
        assertEquals(false, viewModel.isAuthenticated.value)
    }

    @Test
    fun noServerIsNoConnection() {
        // A server started and stopped at once leaves a URL on a port where nothing listens.
        System.setProperty("alpinepro.backend", BackendServer.start().apply { stop() }.url)
        assertEquals(ErrorCodes.NO_CONNECTION, login().errorCode.value)
    }
}
