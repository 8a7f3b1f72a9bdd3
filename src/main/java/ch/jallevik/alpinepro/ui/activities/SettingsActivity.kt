/*
 * Each SOS tracking value is read through SOSEventsHelper into a field or checkbox, and a listener
 * writes each edit straight back. Logout goes through SettingsViewModel. The button asks it to
 * unregister this device's push token, using the stored login and token. The isTokenUnregistered
 * observer then clears the login and restarts at LoginActivity in a fresh task.
 */
package ch.jallevik.alpinepro.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.base.BaseTabActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.SettingsViewModel

/**
 * Logout and the SOS tracking settings. Each setting is stored as soon as it changes.
 */
class SettingsActivity : BaseTabActivity() {

    /**
     * Set in onCreate before the observer and the logout listener that use it are attached.
     */
    private lateinit var viewModel: SettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        initializeDrawerMenu(getString(R.string.bottom_bar_item_text_settings))

        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)

        /* SOS tracking, intervals in seconds and accuracy in metres */
        bindNumber(R.id.settings_location_interval, SOSEventsHelper.getTrackInterval(this)) { SOSEventsHelper.setTrackInterval(this, it) }
        bindNumber(R.id.settings_sync_interval, SOSEventsHelper.getSyncInterval(this)) { SOSEventsHelper.setSyncInterval(this, it) }
        bindNumber(R.id.settings_accuracy, SOSEventsHelper.getAccuracy(this)) { SOSEventsHelper.setAccuracy(this, it) }
        // isChecked is set before the listener is attached, so showing the stored value does not
        // write it back.
        findViewById<CheckBox>(R.id.settings_only_accurate).apply {
            isChecked = SOSEventsHelper.getTrackingOnlyWhenAccurate(this@SettingsActivity)
            setOnCheckedChangeListener { _, checked -> SOSEventsHelper.setTrackingOnlyWhenAccurate(this@SettingsActivity, checked) }
        }

        /* Logout: unregister the push token first, the session is cleared once that is done */
        viewModel.isTokenUnregistered.observe(this, Observer {
            // Only a true value logs out; false or null leaves the screen as it is.
            if (it == true) {
                HelperLogin.logout(this)
                // NEW_TASK with CLEAR_TASK drops every activity of the task, so back cannot return
                // to a signed-in screen.
                startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        })
        findViewById<Button>(R.id.settings_logout).setOnClickListener {
            // Disabled at once, so further presses cannot start another unregister request.
            it.isEnabled = false
            val details = HelperLogin.getDetails(this)
            viewModel.unRegisterFirebaseMessagingToken(details.email, details.password, details.tenant, HelperLogin.getFirebaseMessagingToken(this))
        }
    }

    /**
     * Shows the value and stores every positive whole number typed in.
     */
    private fun bindNumber(id: Int, value: Int, store: (Int) -> Unit) {
        val input = findViewById<EditText>(id)
        // The text is set before the watcher is added, so filling in the stored value does not
        // store it again.
        input.setText(value.toString())
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, "30" stores 30. "", "0", "-5", "3.5" and numbers beyond the Int
                // range give null or fail the check, so nothing is stored and the last stored
                // value stays.
                s.toString().toIntOrNull()?.takeIf { it > 0 }?.let(store)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
