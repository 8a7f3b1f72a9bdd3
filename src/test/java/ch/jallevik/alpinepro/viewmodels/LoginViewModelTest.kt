package ch.jallevik.alpinepro.viewmodels

import ch.jallevik.alpinepro.network.UserApi
import ch.jallevik.alpinepro.utils.ErrorCodes

import java.lang.reflect.Proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    @Test
    fun getAccountInfoReportsTheFirstEmptyFieldAndSendsNothing() {
        val viewModel = LoginViewModel()
        val calls = mutableListOf<String>()
        viewModel.api = Proxy.newProxyInstance(UserApi::class.java.classLoader, arrayOf(UserApi::class.java)) { _, method, _ ->
            calls.add(method.name)
            null
        } as UserApi

        viewModel.getAccountInfo()
        assertEquals(ErrorCodes.EMAIL_EMPTY, viewModel.errorCode.value)

        viewModel.email = "anna@example.com"
        viewModel.tenant = "alps"
        viewModel.getAccountInfo()
        assertEquals(ErrorCodes.PASSWORD_EMPTY, viewModel.errorCode.value)

        viewModel.password = "secret"
        viewModel.tenant = ""
        viewModel.getAccountInfo()
        assertEquals(ErrorCodes.TENANT_EMPTY, viewModel.errorCode.value)

        assertEquals(emptyList<String>(), calls)
        assertNull(viewModel.checkingCredentials.value)
    }
}
