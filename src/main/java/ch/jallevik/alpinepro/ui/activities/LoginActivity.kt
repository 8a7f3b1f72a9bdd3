package ch.jallevik.alpinepro.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.AccountInfo
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.viewmodels.LoginViewModel
import com.google.firebase.iid.FirebaseInstanceId

/**
 * The start of the app: opens the first section for a stored login, otherwise shows the login
 * form. A login stores the session and registers the push token before the first section opens.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseHelper.initializeFirebaseAnalytics(this)

        /* A stored login: logout clears the password and the account info */
        val details = HelperLogin.getDetails(this)
        if (details.password.isNotEmpty() && details.accountInfo != null) {
            openFirstSection(details.accountInfo)
            return
        }

        /* Setup the form, email and tenant are kept from the last login */
        setContentView(R.layout.activity_login)
        findViewById<EditText>(R.id.login_email).setText(details.email)
        findViewById<EditText>(R.id.login_tenant).setText(details.tenant)

        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)

        setObservers()

        findViewById<Button>(R.id.login_button).setOnClickListener {
            findViewById<TextView>(R.id.login_error).text = ""
            viewModel.email = findViewById<EditText>(R.id.login_email).text.toString().trim()
            viewModel.password = findViewById<EditText>(R.id.login_password).text.toString()
            viewModel.tenant = findViewById<EditText>(R.id.login_tenant).text.toString().trim()
            viewModel.getAccountInfo()
        }
    }

    private fun setObservers() {
        /* Busy while the credentials are checked */
        viewModel.checkingCredentials.observe(this, Observer {
            findViewById<ProgressBar>(R.id.login_progress).visibility = if (it == true) View.VISIBLE else View.GONE
            findViewById<Button>(R.id.login_button).isEnabled = it != true
        })

        viewModel.errorCode.observe(this, Observer {
            findViewById<TextView>(R.id.login_error).text =
                Helpers.getLocalizedMessageFromErrorCode(this, it, viewModel.errorMessage)
        })

        /* Authenticated: register the push token of this device */
        viewModel.isAuthenticated.observe(this, Observer {
            if (it == true) {
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                    viewModel.registerFirebaseMessagingToken(if (task.isSuccessful) task.result?.token else null)
                }
            }
        })

        /* Registered (or failed to): keep the session and open the first section */
        viewModel.isTokenRegistered.observe(this, Observer {
            if (it == true) {
                HelperLogin.setDetails(this, viewModel.email, viewModel.password, viewModel.tenant, viewModel.accountInfo)
                viewModel.registeredToken?.let { token -> HelperLogin.setFirebaseMessagingToken(this, token) }
                openFirstSection(viewModel.accountInfo)
            }
        })
    }

    /**
     * The dashboard when the account enables it, else the GIS map, which the drawer always shows.
     */
    private fun openFirstSection(accountInfo: AccountInfo) {
        val section = if (accountInfo.isDashboardModuleEnabled) DashboardActivity::class.java else GISMapActivity::class.java
        startActivity(Intent(this, section))
        finish()
    }
}
