/*
 * Shows the device's images in a three-column grid for a media picker and shares a
 * MediaPickerViewModel with the hosting activity. When the page is visible and has a view,
 * checkPermission asks for read access to external storage. If it is granted, it hides the error
 * layout, shows the grid, queries MediaStore for image file paths and puts them into the view
 * model's galleryAlbums. The observer registered in onCreate then tells the grid's adapter to
 * redraw. The adapter is given the view model itself rather than a list, so onCreate must set the
 * view model before any of this runs.
 */
package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.app.Activity
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.adapters.MediaPickerGalleryRecyclerViewAdapter
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.MediaPickerViewModel

/**
 * MediaPickerGalleryFragment Class
 *
 * This Class handles the gallery of the ImagePicker.
 * It has a Recycler View for all available images.
 */
class MediaPickerGalleryFragment : Fragment() {

    // The hosting activity, read when used: the system recreates this fragment with no arguments.
    private val parentActivity: Activity get() = requireActivity()

    /**
     * Set only by setUserVisibleHint and false until then, so no permission prompt appears and no
     * images load unless the host reports this page as visible.
     */
    private var isFragmentSelected : Boolean = false
    private lateinit var viewModel :  MediaPickerViewModel

    // get shared view model
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so every fragment under the same activity gets the same view
        // model; an unattached fragment throws here instead.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MediaPickerViewModel::class.java)
        }?: throw Exception("Invalid Activity");

        // set observers
        setObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_picker_gallery, container, false)
    }

    /**
     * Repeats the permission check now that the view exists, because the grant callback looks up
     * the error layout and grid inside it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // refresh permission
        checkPermission()

        // init recycler view
        val layoutManager : GridLayoutManager = GridLayoutManager(parentActivity, 3)
        val adapter : MediaPickerGalleryRecyclerViewAdapter = MediaPickerGalleryRecyclerViewAdapter(parentActivity, viewModel)
        val recyclerView : RecyclerView = requireView().findViewById<RecyclerView>(R.id.media_picker_gallery_recycler_view)
        recyclerView.apply {
            // The grid's own size does not change with its items, so adapter updates skip relayout
            // of the RecyclerView itself.
            setHasFixedSize(true)
            setLayoutManager(layoutManager)
            setAdapter(adapter)
        }
    }

    /* observe View Model */
    private fun setObservers() {
        // Uses the fragment as lifecycle owner, so the grid is only told to redraw while the
        // fragment is at least started; it finds the grid by id each time.
        viewModel.galleryAlbums.observe(this, Observer<ArrayList<String>> {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.media_picker_gallery_recycler_view)
            recyclerView.adapter?.notifyDataSetChanged()
        })
    }

    // handle visible
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Stored before checkPermission runs so the check sees the new visibility.
        isFragmentSelected = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser);
        checkPermission()
    }

    // check if permission are correct
    private fun checkPermission() {
        // Skips the request before attach, when context is null, and while another page is
        // visible.
        if (context != null && isFragmentSelected) {
            val message: String = resources.getString(R.string.media_picker_permisison_gallery)
            PermissionsManager.requestPermission(parentActivity, Manifest.permission.READ_EXTERNAL_STORAGE, message, onPermissionGranted =  {
                // show recycler view / get images
                val errorLayout: RelativeLayout =
                    requireView().findViewById(R.id.media_picker_gallery_error_layout)
                errorLayout.visibility = View.GONE
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.media_picker_gallery_recycler_view)
                recyclerView.visibility = View.VISIBLE
                getAllShownImagesPath(parentActivity)
            }, onPermissionRefused = {
                // do nothing, permission manager handles it
            });
        }
    }

    // get the paths of all images in the gallery
    private fun getAllShownImagesPath(activity: Activity) {
        val listOfAllImages: ArrayList<String> = ArrayList()
        var uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        // A null selection and sort order returns every external image in the provider's default
        // order; a null cursor skips the loop and publishes an empty list.
        val cursor: Cursor? = activity.contentResolver.query(uri, projection, null, null, null)
        val column_index_data: Int = cursor?.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA) ?: 0
        val column_index_folder_name: Int? = cursor?.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        // The cursor starts before the first row, so each moveToNext call adds one row's DATA path
        // until the rows run out.
        while (cursor?.moveToNext() == true) {
            listOfAllImages.add(cursor.getString(column_index_data))
        }
        cursor?.close()
        // Replaces the whole list even when it is empty, which fires the observer and redraws the
        // grid.
        viewModel.galleryAlbums.value = listOfAllImages
    }

    companion object {
        // new instance
        fun newInstance() =
            MediaPickerGalleryFragment()
    }
}
