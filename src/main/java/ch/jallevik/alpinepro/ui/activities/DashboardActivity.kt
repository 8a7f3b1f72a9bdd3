/*
 * Shows a dashboard web page in a WebView and mirrors its loading lifecycle in two flags on a
 * DashboardViewModel. It also forwards the page's JavaScript console messages to FirebaseHelper.
 * onCreate builds the layout and drawer menu, obtains the view model, installs a WebViewClient and
 * the nested chrome client, and sets JavaScript and zoom options. Only then does it load a URL
 * built from the stored login details. The view model must be assigned before any page loads,
 * because the client callbacks write to it.
 */
package ch.jallevik.alpinepro.ui.activities

import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProviders
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.base.BaseTabActivity
import ch.jallevik.alpinepro.utils.FirebaseHelper
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.viewmodels.DashboardViewModel
import kotlinx.android.synthetic.main.activity_dashboard.*

class DashboardActivity : BaseTabActivity() {

	private lateinit var viewModel: DashboardViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_dashboard)

		val title = getString(R.string.bottom_bar_item_text_dashboard)
		initializeDrawerMenu(title)

		viewModel = ViewModelProviders.of(this).get(DashboardViewModel::class.java)

		setObservers()
		setListeners()

		dashboard_web_view.setWebViewClient(object : WebViewClient() {
			// Every navigation request passes through here. It raises the loading flag, clears the
			// map flag and loads the URL in this same view; returning true stops the WebView's
			// default handling.
			override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
				viewModel.showLoadingIndicator.value = true
				viewModel.mapIsInitialized.value = false
				view?.loadUrl(request?.url.toString())
				return true
			}

			// Clears the loading indicator and marks the map as initialised once a page has
			// loaded, then calls initMapJavascript.
			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
				viewModel.showLoadingIndicator.value = false
				viewModel.mapIsInitialized.value = true
				initMapJavascript()
			}
		})

		//Set custom WebChromeClient to intercept the Javascript errors
		val customWebChromeClient =
			CustomWebChromeClient()
		// The client reaches the activity only through this nullable property, so console messages
		// arriving before it is set are not tracked.
		customWebChromeClient.activity = this
		dashboard_web_view.setWebChromeClient(customWebChromeClient)

		//Enable JavaScript
		dashboard_web_view.settings.javaScriptEnabled = true

		//Disable Zoom
		dashboard_web_view.settings.setSupportZoom(false)
		dashboard_web_view.settings.builtInZoomControls = false
		dashboard_web_view.settings.displayZoomControls = false

		//Initial zoom
		dashboard_web_view.setInitialScale(300)

		// If accountInfo is null, hash is null and Kotlin string interpolation puts the text
		// "null" into the hash query parameter.
		val details = HelperLogin.getDetails(this)
		val hash = details.accountInfo?.userHash
		val tenant = details.tenant
		val language = applicationContext.resources.getString(R.string.language_id)
		dashboard_web_view.loadUrl("https://dashboard.example/content/mobile/startPageDashboardMobileApp.html?language=$language&hash=$hash&project=$tenant")
	}

	private fun setObservers() {
	}

	private fun setListeners() {
	}

	private fun initMapJavascript() {
	}

	class CustomWebChromeClient : WebChromeClient() {
		var activity: DashboardActivity? = null

		/**
		 * A null console message is tracked as an empty string. The superclass result is returned,
		 * so the WebView's default console handling still applies.
		 */
		override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
			activity?.let {
				FirebaseHelper.trackJavascriptError(it, consoleMessage?.message() ?: "")
			}
			return super.onConsoleMessage(consoleMessage)
		}
	}

}
