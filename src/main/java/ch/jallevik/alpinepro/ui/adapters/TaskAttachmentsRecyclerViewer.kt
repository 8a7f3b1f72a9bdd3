/*
 * Shows a task's file attachments as thumbnails in a RecyclerView and opens an image gallery when
 * one is tapped. The adapter reads the attachment list from the view model's task on every call,
 * so item count and contents follow that list. Each File goes to the holder, which picks an image
 * source: a generic audio icon for names containing ".3gp", a local file for id -1, otherwise a
 * server URL built from the logged-in tenant and the file id. A tap builds the same sources for
 * every attachment and passes them to ImageGalleryActivity.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.File
import ch.jallevik.alpinepro.ui.activities.ImageGalleryActivity
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.getPx
import ch.jallevik.alpinepro.viewmodels.TaskViewModel

import com.squareup.picasso.Picasso

/**
 * Adapter listing the file attachments of a task. Clicking an attachment opens the image gallery.
 */
class TaskAttachmentsRecyclerViewer(val viewModel: TaskViewModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /*
     **********************************************************************************************
     *           ATTACHMENT VIEW HOLDER
     **********************************************************************************************
     */

    /**
     * View holder for a file attachment list item.
     * @constructor
     */
    class AttachmentViewHolder(private val parent: LinearLayout) :
        RecyclerView.ViewHolder(parent) {

        /**
         * Bind a file object to the viewholder.
         * @param file File to bind to the viewholder.
         */
        fun bindViews(file: File) {
            // This is a substring match, so any name containing ".3gp" anywhere gets the audio
            // icon and is never loaded through Picasso.
            if (file.filename.contains(".3gp")) {
                parent.findViewById<ImageView>(R.id.task_details_attachment_image)
                    .setImageDrawable(parent.context.resources.getDrawable(R.drawable.ic_general_default_audio))
            } else {
                // An id of -1 means the filename is treated as a filesystem path rather than a
                // server file.
                val picassoLoad = if (file.id == -1) {
                    Picasso.get().load(java.io.File(file.filename))
                } else {
                    // The tenant from the stored login details fills the first placeholder of
                    // SERVER_IMAGE_URL, and the file id fills the second.
                    val loginDetails = HelperLogin.getDetails(parent.context)
                    Picasso.get()
                        .load(
                            String.format(
                                ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL,
                                loginDetails.tenant, file.id
                            )
                        )
                }

                // 160.getPx() converts 160 to pixels for a fixed-size thumbnail, and centerCrop
                // fills that square. The placeholder stays visible while the image loads.
                picassoLoad
                    .resize(160.getPx(), 160.getPx())
                    .centerCrop()
                    .placeholder(R.drawable.ic_general_default_image)
                    .into(parent.findViewById<ImageView>(R.id.task_details_attachment_image))
            }
        }
    }

    /*
     **********************************************************************************************
     *           RECYCLER VIEWER OVERRIDES
     **********************************************************************************************
     */

    /**
     * Create a new RecyclerView.ViewHolder from a ViewGroup.
     * @param parent ViewGroup parent view.
     * @param viewType Int:Viewtype
     * @return ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: LinearLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_item_task_attachment, parent, false) as LinearLayout
        // Only this holder type is ever created, which is why onBindViewHolder can cast without
        // checking.
        return AttachmentViewHolder(view)
    }

    /**
     * Override of onBindViewHolder
     * @param holder RecyclerView.ViewHolder
     * @param position Int:Position
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // If the files list or the entry is null, nothing is bound and no click listener is set.
        val file = viewModel.task.files?.get(position)
        file?.let {
            val attachmentHolder = holder as AttachmentViewHolder
            attachmentHolder.bindViews(file)
            // The listener does not use the tapped position. Every tap sends the whole list in
            // task order, so the gallery receives all attachments, not only the tapped one.
            attachmentHolder.itemView.setOnClickListener { v ->
                viewModel.task.files?.let {
                    if (!it.isEmpty()) {
                        val gallery = ArrayList<String>()
                        it.forEach { currentAttachment ->
                            val loginDetails = HelperLogin.getDetails(attachmentHolder.itemView.context)
                            // This uses the same source choice as bindViews, except that ".3gp"
                            // names are not filtered out, so they are included in the gallery list
                            // too.
                            gallery.add(
                                if (currentAttachment.id == -1) {
                                    // Local file: use its path directly

                                    currentAttachment.filename
                                } else {
                                    String.format(
                                        ch.jallevik.alpinepro.utils.SERVER_IMAGE_URL,
                                        loginDetails.tenant, currentAttachment.id
                                    )
                                }
                            )
                        }
                        if (!gallery.isEmpty()) {
                            val intent =
                                Intent(v.context, ImageGalleryActivity::class.java).apply {
                                    // The list travels under this literal key string.
                                    putStringArrayListExtra("ExtraGalleryAttachmentsKey", gallery)
                                }
                            v.context.startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the size of the dataset
     * @return Int: Size of the dataset
     */
    override fun getItemCount(): Int {
        // Returns zero when the task has no files list.
        return viewModel.task.files?.size ?: 0
    }
}
