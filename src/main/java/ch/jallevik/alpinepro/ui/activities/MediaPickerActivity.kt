package ch.jallevik.alpinepro.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.adapters.MediaPickerTabAdapter
import ch.jallevik.alpinepro.utils.PermissionsManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

/**
 * Tabs for a gallery image, a photo and an audio recording. The tabs return the picked path to
 * the caller under "ExtraReturnImagePathKey" or "ExtraReturnAudioPathKey".
 */
class MediaPickerActivity : AppCompatActivity() {

    companion object {
        const val imageEditRequestCode = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_picker)

        val viewPager = findViewById<ViewPager>(R.id.media_picker_view_pager)
        viewPager.adapter = MediaPickerTabAdapter(supportFragmentManager, this)
        findViewById<TabLayout>(R.id.media_picker_tabs).setupWithViewPager(viewPager)
    }

    /**
     * The edited gallery image comes back here and is relayed to the caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == imageEditRequestCode && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, Intent().putExtra("ExtraReturnImagePathKey", data?.getStringExtra("ExtraReturnImagePathKey")))
            finish()
        }
    }

    /* Permissions, asked for by the tabs */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsManager.onRequestPermissionsResult(this, findViewById(R.id.media_picker_view_pager), true, Snackbar.LENGTH_INDEFINITE, requestCode, permissions, grantResults)
    }
}
