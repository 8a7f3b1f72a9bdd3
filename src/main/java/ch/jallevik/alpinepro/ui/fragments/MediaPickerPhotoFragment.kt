/*
 * Checks the camera permission only while this tab is shown, then sends the camera app an intent
 * that writes into a new file of this app and, on success, finishes the hosting activity with that
 * file's path. The permission result is held in the activity-scoped view model's
 * isCameraPermissionAllowed, whose observer switches between the error layout and the take button.
 * takePhoto must run before onActivityResult, because it stores the target file in photoFile,
 * which the result handler reads back.
 */
package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.MediaPickerViewModel
import java.io.File

/**
 * The tab that takes a photo with the camera app into a file of this app and returns its path.
 */
class MediaPickerPhotoFragment : Fragment() {

    companion object {
        /**
         * Lets onActivityResult recognise the camera's answer among other results.
         */
        private const val photoRequestCode = 1
        fun newInstance() = MediaPickerPhotoFragment()
    }

    /**
     * The hosting activity, read when used: the system recreates this fragment with no arguments.
     */
    private val parentActivity: Activity get() = requireActivity()

    /**
     * Stays false until a visibility hint arrives, so the checkPermission call in onViewCreated
     * asks for nothing unless this tab was already shown.
     */
    private var isFragmentSelected: Boolean = false
    private lateinit var viewModel: MediaPickerViewModel
    /**
     * Null until takePhoto runs, and a result that arrives while it is null is ignored.
     */
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the hosting activity, so every fragment of that activity that asks the same
        // way gets this instance; a fragment with no activity throws.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(MediaPickerViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_picker_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null value, before any answer, counts as not allowed: the error layout shows and the
        // take button hides.
        viewModel.isCameraPermissionAllowed.observe(viewLifecycleOwner, Observer { allowed ->
            view.findViewById<View>(R.id.media_picker_photo_error_layout).visibility = if (allowed == true) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.media_picker_photo_take).visibility = if (allowed == true) View.VISIBLE else View.GONE
        })
        view.findViewById<View>(R.id.media_picker_photo_take).setOnClickListener { takePhoto() }
        checkPermission()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // The flag is set before checkPermission, which only asks while this tab is shown.
        isFragmentSelected = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
        checkPermission()
    }

    private fun checkPermission() {
        // Visibility hints can arrive before the fragment is attached, then context is null.
        if (context != null && isFragmentSelected) {
            PermissionsManager.requestPermission(parentActivity, Manifest.permission.CAMERA,
                resources.getString(R.string.media_picker_permisison_photo),
                { viewModel.isCameraPermissionAllowed.value = true },
                { viewModel.isCameraPermissionAllowed.value = false })
        }
    }

    /**
     * The camera app writes the photo through the FileProvider into the app's pictures folder.
     */
    private fun takePhoto() {
        // The name comes from the time in whole seconds, e.g. photo_1600000000.jpg, so two photos
        // taken in the same second get the same file.
        val file = File(parentActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_${System.currentTimeMillis() / 1000}.jpg")
        photoFile = file
        // getUriForFile throws IllegalArgumentException when no FileProvider with this authority
        // covers the pictures folder.
        val uri = FileProvider.getUriForFile(parentActivity, parentActivity.packageName + ".fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, photoRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val file = photoFile
        // A cancelled capture leaves the picker open, with photoFile still set.
        if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK && file != null) {
            // The path goes back under the key ExtraReturnImagePathKey, together with RESULT_OK.
            parentActivity.setResult(Activity.RESULT_OK, Intent().putExtra("ExtraReturnImagePathKey", file.absolutePath))
            parentActivity.finish()
        }
    }
}
