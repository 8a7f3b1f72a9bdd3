/*
 * Lists the attachments of the SOS message held in the view model as thumbnails in a RecyclerView.
 * The adapter keeps no list of its own. getItemCount and onBindViewHolder both read
 * viewModel.messageFormat at the time they run. Audio files get a fixed icon and other files are
 * loaded as images by Picasso. Tapping any thumbnail opens ImageGalleryActivity with the paths of
 * all attachments.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.ImageGalleryActivity
import ch.jallevik.alpinepro.utils.px
import ch.jallevik.alpinepro.viewmodels.SOSViewModel

import com.squareup.picasso.Picasso

import java.io.File

class SosMessageAttachmentsRecyclerViewer(
    private val viewModel: SOSViewModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(private val parent: LinearLayout) :
        RecyclerView.ViewHolder(parent) {

        /**
         * A path with ".3gp" anywhere in it is shown as audio. Any other path is treated as an
         * image file.
         */
        fun bindViews(file: String) {
            if (file.contains(".3gp")) {
                parent.findViewById<ImageView>(R.id.task_details_attachment_image).setImageDrawable(
                    parent.context.resources.getDrawable(
                        R.drawable.ic_general_default_audio
                    )
                )
            } else {
                // The image is resized to 160.px on each side and center-cropped. The placeholder
                // shows until loading ends.
                Picasso.get().load(File(file)).resize(160.px, 160.px).centerCrop()
                    .placeholder(R.drawable.ic_general_default_image)
                    .into(parent.findViewById<ImageView>(R.id.task_details_attachment_image))
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: LinearLayout = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.recyclerview_item_task_attachment,
                parent,
                false
            ) as LinearLayout

        // The inflated layout's root must be a LinearLayout, or the cast above fails.
        return ViewHolder(view)
    }

    /**
     * bind the attachment at [position] to the holder and open the gallery on click
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // A null message or null attachment list binds nothing, which matches the count of 0 from
        // getItemCount.
        viewModel.messageFormat.value?.attachments?.let {
            it[position]?.let {
                (holder as ViewHolder).bindViews(it.filepath)
                // The attachments are read again at tap time, so the gallery gets the list as it
                // is then, not as it was when bound.
                holder.itemView.setOnClickListener { v ->
                    val galleryAttachments = ArrayList<String>()
                    viewModel.messageFormat.value?.attachments?.let {
                        if (it.isNotEmpty()) {
                            // Every attachment path goes into the list, not just the tapped one,
                            // and they keep the list's order.
                            it.forEach { att -> galleryAttachments.add(att.filepath) }

                            if (galleryAttachments.isNotEmpty()) {
                                //Start ImageGallery intent
                                val showImageGalleryIntent = Intent(
                                    v.context,
                                    ImageGalleryActivity::class.java
                                )
                                // ImageGalleryActivity must read the list under this exact key.
                                showImageGalleryIntent.putStringArrayListExtra(
                                    "ExtraGalleryAttachmentsKey",
                                    galleryAttachments
                                )
                                v.context.startActivity(showImageGalleryIntent)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // A missing message or attachment list counts as zero items.
        return viewModel.messageFormat.value?.attachments?.size ?: 0
    }
}
