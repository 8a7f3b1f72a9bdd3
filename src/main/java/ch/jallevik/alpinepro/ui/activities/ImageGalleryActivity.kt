package ch.jallevik.alpinepro.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.adapters.ImageGalleryViewPagerAdapter

/**
 * Pages through the attachments it is given, images and audio, from the first one on.
 */
class ImageGalleryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_gallery)

        val attachments = intent.getStringArrayListExtra("ExtraGalleryAttachmentsKey") ?: ArrayList()
        findViewById<ViewPager>(R.id.image_gallery_view_pager).adapter = ImageGalleryViewPagerAdapter(this, attachments)
    }
}
