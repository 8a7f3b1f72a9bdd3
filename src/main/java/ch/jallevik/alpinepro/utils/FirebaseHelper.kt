/*
 * Sends analytics events through one FirebaseAnalytics instance held in the companion, so every
 * tracker is a static call. initializeFirebaseAnalytics must run first; until then each logEvent
 * is skipped by the isInitialized checks rather than throwing. The two JavaScript trackers act
 * only when the developer-mode flag in the alpineProDebug preferences is true, and otherwise do
 * nothing.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseHelper {
    companion object {
        private lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Initializes Firebase analytics
         */
        fun initializeFirebaseAnalytics(context: Context) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }

        /**
         * Tracks http error
         */
        fun trackHTTPError(errorText: String) {
            val logBundle = Bundle()
            logBundle.putString("error", errorText)
            // The bundle is built even when analytics is not ready; the event is then dropped
            // without error.
            if (this::firebaseAnalytics.isInitialized) {
                firebaseAnalytics.logEvent("http_error", logBundle)
            }
        }

        /**
         * Tracks any event via Firebase
         */
        fun trackEvent(event: String) {
            if (this::firebaseAnalytics.isInitialized) {
                firebaseAnalytics.logEvent(event, Bundle())
            }
        }

        /**
         * Tracks javascript errors
         *
         * @param context context of the application
         * @param message javascript error message content
         */
        fun trackJavascriptError(context: Context, message: String) {
            // The flag defaults to false, so a missing preference counts as developer mode off.
            if (context.getSharedPreferences("alpineProDebug", Context.MODE_PRIVATE).getBoolean("alpineProDebugDeveloperModeEnabled", false)) {
                // The message is logged before crash() so it is attached to the resulting crash
                // report.
                Crashlytics.log(message)
                Crashlytics.getInstance().crash()

                val eventBundle = Bundle()
                eventBundle.putString("message", message)
                if (this::firebaseAnalytics.isInitialized) {
                    firebaseAnalytics.logEvent("developer_debug_javascript_error", eventBundle)
                }
            }
        }

        /**
         * Tracks javascript logs
         *
         * @param context context of the application
         * @param message javascript log message content
         */
        fun trackJavascriptLog(context: Context, message: String) {
            if (context.getSharedPreferences("alpineProDebug", Context.MODE_PRIVATE).getBoolean("alpineProDebugDeveloperModeEnabled", false)) {
                val eventBundle = Bundle()
                eventBundle.putString("message", message)
                if (this::firebaseAnalytics.isInitialized) {
                    // The event name differs from the error tracker's, so logs and errors can be
                    // told apart.
                    firebaseAnalytics.logEvent("developer_debug_javascript_log", eventBundle)
                }
            }
        }
    }
}
