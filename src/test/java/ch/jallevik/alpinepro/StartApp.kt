package ch.jallevik.alpinepro

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start command (README: mvn -B -q test -Dtest=StartApp), not a test: starts the backend
 * stand-in, points the app at it, launches the manifest's launcher activity under Robolectric and
 * prints the texts the screen shows (hints in brackets).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val backend = BackendServer.start()
        System.setProperty("alpinepro.backend", backend.url)
        println("Backend stand-in at ${backend.url}")

        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
        println("${activityClass.simpleName}:")
        printTexts(activity.window.decorView)
        backend.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            when {
                view.text.isNotEmpty() -> println("  " + view.text)
                !view.hint.isNullOrEmpty() -> println("  [" + view.hint + "]")
            }
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
