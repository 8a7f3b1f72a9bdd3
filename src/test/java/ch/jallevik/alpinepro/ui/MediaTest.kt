/*
 * Drives the task details' attachment flow under Robolectric. Each test logs in the seeded user
 * against the BackendRule's server, then opens the media picker from the details screen, or opens
 * the picker or gallery directly, and acts by clicking views and idling the main looper.
 * openPicker and returnToDetails bracket one picker session and must be called in that order on
 * the same pair: the first replays the details' started intent into a fresh picker, and the second
 * hands the finished picker's result code and intent back to the details. players() hooks
 * ShadowMediaPlayer so that tests can check each player reaches END.
 */
package ch.jallevik.alpinepro.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.activities.ImageGalleryActivity
import ch.jallevik.alpinepro.ui.activities.MediaPickerActivity
import ch.jallevik.alpinepro.ui.activities.MediaPickerImageEditActivity
import ch.jallevik.alpinepro.ui.activities.TaskDetailsActivity
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.MediaPickerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

/** The gallery of a task's attachments; the media picker returning to the task details, and the permission results it forwards. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val backend = BackendRule()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        logInSeededUser(backend)
        // Grants storage, camera and audio up front so the picker's tabs open without prompts. The
        // permission test revokes camera and audio again for itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /** The media picker opened from the details, on the given tab. */
    private fun openPicker(details: TaskDetailsActivity, tab: Int): Pair<Intent, MediaPickerActivity> {
        // Clicking add starts the picker for a result. The started intent is read back from the
        // shadow and used to build the real picker, so the picker gets the extras the details
        // sent.
        details.findViewById<View>(R.id.task_details_attachments_add).performClick()
        val intent = shadowOf(details).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java, intent).setup().get()
        // The tabs by index, as the tests use them: 0 gallery, 1 photo, 2 audio.
        picker.findViewById<ViewPager>(R.id.media_picker_view_pager).currentItem = tab
        // Idles so the page change and the tab's fragment setup run before the caller looks for
        // its views.
        idle()
        // The intent is returned too, because returnToDetails must answer the same request the
        // details started.
        return intent to picker
    }

    /** The picker's result handed back to the details, as the system does when the picker finishes. */
    private fun returnToDetails(details: TaskDetailsActivity, started: Pair<Intent, MediaPickerActivity>) {
        val picker = shadowOf(started.second)
        // The picker must have finished itself, so its result code and intent are the ones it set
        // before finish.
        assertTrue(started.second.isFinishing)
        // Feeds the details' onActivityResult with the intent that started the picker, as the
        // system would.
        shadowOf(details).receiveResult(started.first, picker.resultCode, picker.resultIntent)
    }

    /**
     * Polls at most 100 times, 20 ms apart, which is about two seconds of real time, idling
     * between checks. A condition that is already true returns before any sleep.
     */
    private fun waitFor(condition: () -> Boolean) {
        // Picasso batches its results on a delayed message: the device's clock moves on while the test waits
        repeat(100) { if (condition()) return; Thread.sleep(20); idle() }
        throw AssertionError("timed out")
    }

    /**
     * The details' attachment list. Its adapter count is compared after each returned result.
     */
    private fun attachments(details: TaskDetailsActivity) = details.findViewById<RecyclerView>(R.id.task_details_attachments)

    /** Every media player made from now on, in order. */
    private fun players() = ArrayList<MediaPlayer>().also { players ->
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // The create listener and info provider are static on ShadowMediaPlayer, so each call
        // replaces the previous ones. Every source reports 65000 ms with no preparation delay,
        // which the gallery shows as 01:05.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(65000, 0) }
    }

    @Test
    fun aGalleryImageDrawnOnAndAPhotoAreReturnedListedAndUploadedWithTheSave() {
        // an image in the device's media store, as a camera app leaves it
        val image = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "alps.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        })!!
        // The media store gives the new row a DATA path. A real 60 by 40 PNG is written there so
        // the gallery and Picasso have bytes to decode.
        val source = app.contentResolver.query(image, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }
        // The directory of that path may not exist yet.
        source.parentFile!!.mkdirs()
        source.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val details = openTask(null)

        // gallery: the image is drawn on and saved as a new file
        val gallery = openPicker(details, 0)
        // Clicking the first gallery cell starts the image editor for a result instead of
        // returning the image at once.
        gallery.second.findViewById<RecyclerView>(R.id.media_picker_gallery_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val editIntent = shadowOf(gallery.second).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(MediaPickerImageEditActivity::class.java, editIntent).setup().get()
        // The editor loads through Picasso. The stroke is only drawn once the loaded drawable is
        // in place.
        waitFor { edit.findViewById<ImageView>(R.id.media_picker_gallery_image_edit).drawable?.javaClass?.simpleName == "PicassoDrawable" }
        val drawing = edit.findViewById<View>(R.id.media_picker_gallery_image_edit_drawing)
        // All three events share one down time and event time, making one stroke. Since x equals
        // y, the path's points lie at y 10, 50 and 90, as asserted below.
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_UP to 90f).forEach { (action, at) ->
            drawing.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, at, 0))
        }
        // the view draws the image and the stroke in the accent colour; saving draws it into the new file
        val canvas = Canvas(Bitmap.createBitmap(drawing.width, drawing.height, Bitmap.Config.ARGB_8888)).also { drawing.draw(it) }
        // Drawing the view into a fresh canvas lets the shadow canvas record what it drew. Index 0
        // is the first path, which is the stroke.
        assertEquals(app.getColor(R.color.colorAccent), shadowOf(canvas).getDrawnPathPaint(0).color)
        assertEquals(listOf(10f, 50f, 90f), shadowOf(shadowOf(canvas).getDrawnPath(0)).points.map { it.y })
        edit.findViewById<View>(R.id.media_picker_gallery_image_edit_save).performClick()
        // The editor returns its saved file's path under this extra.
        val edited = shadowOf(edit).resultIntent.getStringExtra("ExtraReturnImagePathKey")!!
        // The saved file sits beside the source: its path is the source path without .png,
        // followed by _edited_. It must also not be empty.
        assertTrue(edited.startsWith(source.path.removeSuffix(".png") + "_edited_") && File(edited).length() > 0)
        // The editor's result goes to the picker first; the picker then finishes with it, which
        // returnToDetails checks.
        shadowOf(gallery.second).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        returnToDetails(details, gallery)

        // photo: the camera app writes the file that the picker hands it
        val photo = openPicker(details, 1)
        photo.second.findViewById<View>(R.id.media_picker_photo_take).performClick()
        val capture = shadowOf(photo.second).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // Only the last segment of the EXTRA_OUTPUT uri the picker hands the camera is used. It is
        // resolved under the app's external pictures directory, where the test writes the bytes
        // the camera would.
        val photoFile = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        photoFile.writeBytes(byteArrayOf(1, 2, 3))
        // RESULT_OK with no data intent, as a camera app that writes to EXTRA_OUTPUT returns.
        shadowOf(photo.second).receiveResult(capture, Activity.RESULT_OK, null)
        returnToDetails(details, photo)
        // The edited image and the photo.
        assertEquals(2, attachments(details).adapter!!.itemCount)

        details.findViewById<EditText>(R.id.task_details_description).setText("Damaged sign")
        details.findViewById<View>(R.id.task_details_save).performClick()
        assertTrue(details.isFinishing)
        // The last task on the server is the one just saved; its Files are read as a list of maps.
        val files = backend.server.state.tasks.last()["Files"] as List<Map<String, Any>>
        // The files are uploaded in the order they were returned to the details.
        assertEquals(listOf(File(edited).name, photoFile.name), files.map { it["FileName"] })
        // The photo's stored resource holds exactly the three bytes written for it.
        assertTrue(photoFile.readBytes().contentEquals(backend.server.state.resources[files[1]["Id"]]!!.bytes))
    }

    @Test
    fun anExplanationConfirmedAfterALaterRequestAsksForItsOwnPermission() {
        // Built with no intent; only the activity is needed as the host of the dialogs and
        // requests.
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java).setup().get()
        // Overrides the grant from setUp for these two permissions.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val granted = mutableListOf<String>()
        for (permission in listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            // With the rationale flag set, each request first shows an explanation dialog.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
            PermissionsManager.requestPermission(picker, permission, permission, { granted += permission }, {})
        }
        // OK on the camera's explanation, which the audio's covers
        (ShadowDialog.getShownDialogs().takeLast(2).first() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the confirmed dialog's request reach the activity.
        idle()
        val request = shadowOf(picker).lastRequestedPermission
        // Answers the one system request made as granted.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only the camera's callback runs, although the audio request was made later.
        assertEquals(listOf(Manifest.permission.CAMERA), granted)
    }

    @Test
    fun aPermissionResultForARequestOfAnEarlierProcessIsIgnored() {
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java).setup().get()
        // the process was restarted while the system prompt showed: this one made no such request
        picker.onRequestPermissionsResult(PermissionsManager.uniqueRequestCode + 1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The picker carries on as if no result had arrived.
        assertFalse(picker.isFinishing)
    }

    @Test
    fun aRecordedClipIsReturnedAndTheGalleryPagesThroughBackendAndLocalImagesAndAudio() {
        val details = openTask("11")
        val audio = openPicker(details, 2)
        val record = audio.second.findViewById<View>(R.id.media_picker_audio_start_recording)
        // One button both starts and stops recording. After the first click the recording layout
        // shows; after the second click the player for the clip shows.
        record.performClick()
        assertEquals(View.VISIBLE, audio.second.findViewById<View>(R.id.media_picker_audio_recording_layout).visibility)
        record.performClick()
        assertEquals(View.VISIBLE, audio.second.findViewById<View>(R.id.media_picker_audio_player).visibility)
        audio.second.findViewById<View>(R.id.media_picker_audio_save).performClick()
        returnToDetails(details, audio)
        val clip = shadowOf(audio.second).resultIntent.getStringExtra("ExtraReturnAudioPathKey")!!
        // The clip is saved in the external cache as audio_record_ followed by a name ending in
        // .3gp.
        assertTrue(clip.startsWith(app.externalCacheDir!!.path + "/audio_record_") && clip.endsWith(".3gp"))
        // a local image under a device's external storage, which the gallery takes for a file
        val photo = File(app.filesDir, "storage/emulated/0/DCIM/photo.png").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Hands a picker result straight to the details, carrying this path, with no picker run.
        shadowOf(details).receiveResult(Intent(details, MediaPickerActivity::class.java), Activity.RESULT_OK, Intent().putExtra("ExtraReturnImagePathKey", photo.path))
        // The task's backend attachment, the clip and the photo.
        assertEquals(3, attachments(details).adapter!!.itemCount)

        // the gallery opened from the task's first attachment
        idle()
        attachments(details).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(details).nextStartedActivity
        // The gallery gets every attachment's source in list order: the backend one as its
        // download URL, the local ones as paths.
        assertEquals(arrayListOf(backend.server.url + "/kringsalm/mobile/Resource/Download/5", clip, photo.path), started.getStringArrayListExtra("ExtraGalleryAttachmentsKey"))
        val gallery = Robolectric.buildActivity(ImageGalleryActivity::class.java, started).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.image_gallery_view_pager)
        // The pager keeps neighbouring pages as children in no fixed order. The page for a
        // position is the child whose left edge is that position times the pager width; for
        // example, page 2 of a 1080 px pager sits at 2160.
        fun page(position: Int): View { pager.currentItem = position; idle(); return (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == position * pager.width } }
        waitFor { (page(0) as ImageView).drawable.javaClass.simpleName == "PicassoDrawable" }
        // The clip's 65000 ms duration is shown after play as 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(65000, 0))
        val player = page(1)
        player.findViewById<View>(R.id.view_attachment_gallery_audio_play).performClick()
        idle()
        assertEquals("01:05", player.findViewById<TextView>(R.id.view_attachment_gallery_audio_current_time).text)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.view_attachment_gallery_audio_stop).visibility)
        player.findViewById<View>(R.id.view_attachment_gallery_audio_stop).performClick()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.view_attachment_gallery_audio_play).visibility)
        waitFor { (page(2) as ImageView).drawable.javaClass.simpleName == "PicassoDrawable" }
    }

    @Test
    fun theAudioTabOutlivesARecreateReleasesEachPlayerAndGoesBackToPlayOnAClipThatCannotBeRead() {
        val players = players()
        // on the photo tab all three tabs are in the fragment manager
        val picker = Robolectric.buildActivity(MediaPickerActivity::class.java).setup().apply { get().findViewById<ViewPager>(R.id.media_picker_view_pager).currentItem = 1; idle() }.recreate().get()
        val pager = picker.findViewById<ViewPager>(R.id.media_picker_view_pager)
        fun click(vararg ids: Int) = ids.forEach { picker.findViewById<View>(it).performClick(); idle() }
        val record = R.id.media_picker_audio_start_recording
        pager.currentItem = 2; idle()
        // Record, stop, then play, stop, play: exactly two players are made here.
        click(record, record, R.id.media_picker_audio_play, R.id.media_picker_audio_stop, R.id.media_picker_audio_play)
        // leaving the tab ends the play
        pager.setCurrentItem(0, false); idle()
        // Both the stopped player and the one still playing are released.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { shadowOf(it).state })
        pager.currentItem = 2; idle()
        click(record, record)
        val clip = ViewModelProviders.of(picker).get(MediaPickerViewModel::class.java).audioFilename.value!!
        // The newest clip's name comes from the view model. Registering an exception for it makes
        // the next player fail on that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(clip), IOException("unreadable"))
        click(R.id.media_picker_audio_play)
        // The failed play leaves the play button showing.
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.media_picker_audio_play).visibility)
    }

    @Test
    fun aPlayOnAGalleryPageEndsThePlayBeforeIt() {
        val players = players()
        // Two audio paths as the gallery's attachments.
        val intent = Intent(app, ImageGalleryActivity::class.java).putStringArrayListExtra("ExtraGalleryAttachmentsKey", arrayListOf("/a.3gp", "/b.3gp"))
        val pager = Robolectric.buildActivity(ImageGalleryActivity::class.java, intent).setup().get().findViewById<ViewPager>(R.id.image_gallery_view_pager)
        fun click(page: Int, id: Int) { pager.getChildAt(page).findViewById<View>(id).performClick(); idle() }
        click(0, R.id.view_attachment_gallery_audio_play)
        pager.currentItem = 1; idle()
        click(1, R.id.view_attachment_gallery_audio_play)
        click(1, R.id.view_attachment_gallery_audio_stop)
        click(1, R.id.view_attachment_gallery_audio_play)
        // The play on page 1 ends page 0's player, and the stop ends its own. The replay's player
        // is not checked.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.take(2).map { shadowOf(it).state })
    }
}
