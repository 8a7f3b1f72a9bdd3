/*
 * Shows the view model's galleryAlbums paths as a grid of square, center-cropped thumbnails that
 * Picasso loads from local files. Tapping a thumbnail opens MediaPickerImageEditActivity with that
 * path, using a shared-element transition from the thumbnail. The edit screen is started for a
 * result on the given activity, so its answer arrives there under imageEditRequestCode.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.MediaPickerActivity
import ch.jallevik.alpinepro.ui.activities.MediaPickerImageEditActivity
import ch.jallevik.alpinepro.utils.px
import ch.jallevik.alpinepro.viewmodels.MediaPickerViewModel

import com.squareup.picasso.Picasso

import java.io.File

class MediaPickerGalleryRecyclerViewAdapter(
    private val activity: Activity,
    private val viewModel: MediaPickerViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_item_media_picker_gallery, parent, false)
                as ConstraintLayout

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindViews(activity, viewModel.galleryAlbums.value?.get(position))
    }

    /**
     * A null album list counts as zero items, so onBindViewHolder, which reads the same live
     * value, is not called then.
     */
    override fun getItemCount(): Int = viewModel.galleryAlbums.value?.size ?: 0

    class ViewHolder(private val parent: ConstraintLayout) : RecyclerView.ViewHolder(parent) {
        fun bindViews(activity: Activity, album: String?) {

            // resize followed by centerCrop fills the whole square and trims the overflow; the
            // placeholder stays until loading succeeds.
            Picasso.get()
                .load(File(album))
                .resize(160.px, 160.px)
                .centerCrop()
                .placeholder(R.drawable.ic_general_default_image)
                .into(parent.findViewById<ImageView>(R.id.media_picker_gallery_image))

            parent.setOnClickListener {
                // The string is the shared-element name given to makeSceneTransitionAnimation for
                // the tapped thumbnail.
                val imagePair = Pair.create<View, String>(
                    parent.findViewById<ImageView>(R.id.media_picker_gallery_image),
                    "media_picker_transition_tag_image"
                )

                val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(activity, imagePair)

                // album is captured at bind time, so each click sends the path of the row as it
                // was last bound.
                Intent(it.context, MediaPickerImageEditActivity::class.java).apply {
                    putExtra(MediaPickerImageEditActivity.extraImagePath, album)
                }.also { intent ->
                    activity.startActivityForResult(
                        intent,
                        MediaPickerActivity.imageEditRequestCode,
                        options.toBundle()
                    )
                }
            }
        }
    }
}
