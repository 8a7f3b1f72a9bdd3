/*
 * Pages through attachment paths. Paths containing ".3gp" get an audio page with play and stop
 * buttons; the rest get an image page that Picasso loads from a local file or from a URL. A single
 * MediaPlayer and a single Timer are shared by all pages, so starting playback on any page ends
 * the previous playback. While audio plays, the timer copies the player's position to that page's
 * seek bar every 50 ms on the UI thread. stopPlaying restores the buttons, cancels the timer and
 * resets the player.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.app.Activity
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

import ch.jallevik.alpinepro.R

import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class ImageGalleryViewPagerAdapter(
    private val parentActivity: Activity,
    private val attachments: ArrayList<String>
) : PagerAdapter() {

    /**
     * A cancelled Timer cannot be scheduled again, which is why startPlaying creates a fresh one
     * each time.
     */
    private var audioTimerPlaying: Timer? = null
    private var player: MediaPlayer? = null

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(parentActivity)
        // Check file type
        val view = when (attachments[position].contains(".3gp")) {
            false -> {
                // A path containing "storage" anywhere is loaded as a File, anything else as a URI
                // string; fit() waits until the view is measured, and centerInside keeps the whole
                // picture visible.
                val view: ImageView =
                    inflater.inflate(
                        R.layout.view_attachment_gallery_picture,
                        collection,
                        false
                    ) as ImageView

                // Check if picture is online or local
                (if (attachments[position].contains("storage")) Picasso.get()
                    .load(File(attachments[position])) else Picasso.get().load(attachments[position]))
                    .fit().centerInside()
                    .placeholder(R.drawable.ic_general_default_image)
                    .into(view)
                view
            }
            true -> {
                val view = inflater.inflate(
                    R.layout.view_attachment_gallery_audio,
                    collection,
                    false
                ) as ConstraintLayout

                view.findViewById<MaterialButton>(R.id.view_attachment_gallery_audio_play)
                    .setOnClickListener {
                        startPlaying(view, attachments[position])
                    }

                view.findViewById<MaterialButton>(R.id.view_attachment_gallery_audio_stop)
                    .setOnClickListener {
                        stopPlaying(view)
                    }

                view
            }
        }

        // PagerAdapter requires instantiateItem to attach the view itself; the returned view also
        // serves as the page key that isViewFromObject compares by identity.
        collection.addView(view)

        return view
    }

    override fun getCount(): Int = attachments.size

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    private fun startPlaying(layout: ConstraintLayout, filePath: String) {
        layout.findViewById<MaterialButton>(R.id.view_attachment_gallery_audio_play).visibility =
            View.GONE
        layout.findViewById<MaterialButton>(R.id.view_attachment_gallery_audio_stop).visibility =
            View.VISIBLE

        // A play still running, here or on another page, ends with its timer and player.
        audioTimerPlaying?.cancel()
        player?.release()
        player = null

        audioTimerPlaying = Timer()
        // Zero delay means the first tick runs at once on the timer thread, before preparation has
        // finished, so it shows the player's position before playback starts.
        audioTimerPlaying?.scheduleAtFixedRate(object : TimerTask() {

            override fun run() {
                updateAudioPlayer(layout)
            }
        }, 0, 50)

        // If setDataSource throws IOException, prepareAsync is skipped. The prepared listener then
        // never fires, nothing plays and the page goes back to Play.
        player = MediaPlayer().apply {
            try {
                setDataSource(filePath)
                prepareAsync()
            } catch (e: IOException) { stopPlaying(layout) }
        }.also { mediaPlayer ->
            mediaPlayer.setOnPreparedListener {
                // The seek bar's max is in milliseconds so that progress set from currentPosition
                // uses the same unit.
                layout.findViewById<SeekBar>(R.id.view_attachment_gallery_audio_seekbar).max =
                    it.duration

                // Example: a duration of 125500 ms gives 125 s, s = 5, m = 2, shown as "02:05";
                // minutes wrap at 60 and hours are not shown.
                val seconds = it.duration / 1000
                val s = seconds % 60
                val m = (seconds / 60) % 60
                val audioTime = String.format("%02d:%02d", m, s)

                layout.findViewById<TextView>(R.id.view_attachment_gallery_audio_current_time).text =
                    audioTime

                it.start()
            }
        }

        // When a clip ends by itself, the page returns to the Play button exactly as if Stop had
        // been pressed.
        player?.setOnCompletionListener {
            stopPlaying(layout)
        }
    }

    /**
     * Reached from the Stop button, from the completion listener and from the IOException path;
     * reset returns the player to idle but keeps it, and it is released only when the next play
     * starts.
     */
    private fun stopPlaying(layout: ConstraintLayout) {
        layout.findViewById<MaterialButton>(R.id.view_attachment_gallery_audio_play).visibility =
            View.VISIBLE
        layout.findViewById<MaterialButton>(R.id.view_attachment_gallery_audio_stop).visibility =
            View.GONE

        audioTimerPlaying?.cancel()
        player?.reset()

        updateAudioPlayer(layout)
    }

    /**
     * Called from the Timer thread on each tick and from the UI thread in stopPlaying; posting the
     * work keeps all SeekBar access on the UI thread, and the player is read inside the posted
     * block, so a null player at that moment just skips the update.
     */
    private fun updateAudioPlayer(layout: ConstraintLayout) {
        parentActivity.runOnUiThread {
            player?.let {
                layout.findViewById<SeekBar>(R.id.view_attachment_gallery_audio_seekbar).progress =
                    it.currentPosition
            }
        }
    }
}
