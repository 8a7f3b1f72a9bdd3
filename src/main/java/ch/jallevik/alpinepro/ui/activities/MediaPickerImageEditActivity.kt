/*
 * Lets the user draw on an image whose file path arrives in the launching intent, then returns the
 * path of an edited copy. onCreate reads the path and derives the save path. It holds the enter
 * transition until Picasso loads a 160px center-cropped preview, and sets up the drawing view only
 * when that load succeeds. Save writes the drawing and hands back its path as the result; cancel
 * acts like back.
 */
package ch.jallevik.alpinepro.ui.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.views.MediaPickerImageEditDrawingView
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.px
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File

class MediaPickerImageEditActivity : AppCompatActivity() {

    companion object {
        const val extraImagePath = "ExtraImagePathKey"
    }

    private var imagePath = ""
    private var saveImagePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_media_picker_image_edit)

        // Held until the Picasso callback below, so the transition starts only once the preview
        // image is in place.
        this.supportPostponeEnterTransition()

        // A missing extra becomes the text "null" through Kotlin's nullable toString. An example
        // path "/d/a.png" saved at time 123 becomes "/d/a_edited_123.jpg".
        imagePath = intent.getStringExtra(extraImagePath).toString()
        // Drop the four-character extension and save the edit as a new timestamped JPEG
        saveImagePath =
            imagePath.substring(0, imagePath.length - 4) + "_edited_" + System.currentTimeMillis() + ".jpg"

        Picasso
            .get()
            .load(File(imagePath))
            .resize(160.px, 160.px)
            .centerCrop()
            .noFade()
            .into(findViewById<ImageView>(R.id.media_picker_gallery_image_edit), object : Callback {
                override fun onSuccess() {
                    this@MediaPickerImageEditActivity.supportStartPostponedEnterTransition()
                    findViewById<MediaPickerImageEditDrawingView>(R.id.media_picker_gallery_image_edit_drawing)
                        .initialize(imagePath)
                }

                // The transition must also be released on failure, or the screen would stay
                // postponed. The drawing view is then left uninitialized.
                override fun onError(e: Exception) {
                    this@MediaPickerImageEditActivity.supportStartPostponedEnterTransition()
                }

            })

        setListeners()
        checkPermission()
    }

    private fun setListeners() {
        findViewById<FloatingActionButton>(R.id.media_picker_gallery_image_edit_save).setOnClickListener {
            findViewById<MediaPickerImageEditDrawingView>(R.id.media_picker_gallery_image_edit_drawing)
                .saveFile(saveImagePath)

            val resultIntent = Intent()
            // This result key differs from extraImagePath, so the caller must read the path back
            // under this exact string.
            resultIntent.putExtra("ExtraReturnImagePathKey", saveImagePath)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        findViewById<FloatingActionButton>(R.id.media_picker_gallery_image_edit_cancel).setOnClickListener {
            super.onBackPressed()
        }
    }

    private fun checkPermission() {
        PermissionsManager.requestPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "",
            {},
            {})
    }

}
