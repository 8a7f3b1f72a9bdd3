/*
 * Shows a list of attachments as images, one item per attachment, each loaded from that
 * attachment's value string.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.CollectorGeneralAttachment
import ch.jallevik.alpinepro.utils.getPx

import com.squareup.picasso.Picasso

class CMSelectedAttributeGalleryAdapter(private val attachments: List<CollectorGeneralAttachment>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create views
        val imageView = LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_item_cm_selected_attribute_gallery, parent, false) as ImageView

        // Return ViewHolder
        return ViewHolder(imageView)
    }

    /**
     * The position indexes straight into attachments, and only the value string is passed on as
     * the image path.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindViews(attachments[position].value)
    }

    override fun getItemCount(): Int = attachments.size

    class ViewHolder(private val parent: ImageView) : RecyclerView.ViewHolder(parent) {
        /**
         * Picasso loads the path asynchronously, shows ic_general_default_image until the image
         * arrives, scales it to getPx(160) on both sides and center-crops it so it fills that
         * square without distortion.
         */
        fun bindViews(path: String) {
            // Set image
            Picasso.get()
                    .load(path)
                    .resize(getPx(160), getPx(160))
                    .centerCrop()
                    .placeholder(R.drawable.ic_general_default_image)
                    .into(parent)
        }
    }
}
