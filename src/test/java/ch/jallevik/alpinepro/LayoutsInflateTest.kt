package ch.jallevik.alpinepro

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Inflates every layout of the app with the app's theme, so that a view class, attribute, style or
 * resource that a layout names and the build lacks fails. A layout holding a <fragment> is inflated
 * in a FragmentActivity (which takes the app's theme from the manifest), whose FragmentManager
 * creates the fragment, each in its own activity so that fragment ids don't clash.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {

    @Test
    fun everyLayoutInflatesWithTheAppTheme() {
        val dir = File("src/main/res/layout")
        val layouts = R.layout::class.java.fields.filter { File(dir, it.name + ".xml").exists() }
        val failures = layouts.mapNotNull { field ->
            try {
                val inflater = if (File(dir, field.name + ".xml").readText().contains("<fragment")) {
                    Robolectric.buildActivity(FragmentActivity::class.java).create().get().layoutInflater
                } else {
                    LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                }
                inflater.inflate(field.getInt(null), FrameLayout(inflater.context), false)
                null
            } catch (e: Exception) {
                field.name + ": " + generateSequence(e as Throwable) { it.cause }.joinToString(" <- ")
            }
        }

        assertEquals(dir.list()!!.size, layouts.size)
        assertEquals(emptyList<String>(), failures)
    }
}
