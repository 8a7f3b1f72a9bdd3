package ch.jallevik.alpinepro.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.viewmodels.MediaPickerViewModel

import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * A UI fragment subclass representing the tab of audio attachments.
 * The parent activity is the activity that hosts it.
 */
class MediaPickerAudioFragment : Fragment() {
    /**
     * Creates a companion object for this fragment.
     */
    companion object {
        fun newInstance() = MediaPickerAudioFragment()
    }

    /**
     * Read when used: the system recreates this fragment with no arguments.
     */
    private val parentActivity: Activity get() = requireActivity()

    /**
     * Period in milliseconds for both the playback and the recording timers.
     */
    private val audioTimerPeriod: Long = 100

    private lateinit var viewModel: MediaPickerViewModel

    /**
     * Set only by setUserVisibleHint. It gates the permission request.
     */
    private var isFragmentSelected: Boolean = false
    private var audioTimerRecording: Timer? = null
    private var audioTimerPlaying: Timer? = null
    /**
     * Non-null only between startPlaying and stopPlaying, which releases it.
     */
    private var player: MediaPlayer? = null
    /**
     * Non-null only between startRecording and stopRecording.
     */
    private var recorder: MediaRecorder? = null


    /**
     * Sets up the created view model for this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the hosting activity, so the audio path set below is shared
        // through that activity's MediaPickerViewModel. The file name uses whole seconds, e.g.
        // 1700000000123 ms gives audio_record_1700000000.3gp. A fragment without an activity
        // throws here.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(MediaPickerViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
        // setting the path for saving the recorded audio
        viewModel.audioFilename.value = "${parentActivity.externalCacheDir?.absolutePath}/audio_record_" +
                "${(System.currentTimeMillis()/1000).toString()}.3gp"
    }

    /**
     * Inflates the R.layout.fragment_media_picker_audio layout to setup the UI of this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_media_picker_audio, container, false)
    }

    /**
     * Executes some things, when view of this fragment is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The listeners and observers use requireView, which is only valid from this point on.
        super.onViewCreated(view, savedInstanceState)
        // checking the permission
        checkPermission()
        // setting the listeners
        setListeners()
        // setting the observers
        setObservers()
    }

    /**
     * Sets the listeners for the UI elements of this fragment.
     */
    private fun setListeners () {
        // setting listener for start recording press
        //noinspection ConstantConditions
        requireView().findViewById<FloatingActionButton>(R.id.media_picker_audio_start_recording).setOnClickListener {
            // This only flips the flag. Recording is started or stopped by the isAudioRecordingOn
            // observer.
            viewModel.toggleAudioRecording()
        }
        // setting listener for start playing the recording
        //noinspection ConstantConditions
        requireView().findViewById<MaterialButton>(R.id.media_picker_audio_play).setOnClickListener {
            startPlaying()
        }
        // setting listener for stop playing the recording
        //noinspection ConstantConditions
        requireView().findViewById<MaterialButton>(R.id.media_picker_audio_stop).setOnClickListener {
            stopPlaying()
        }
        // button to save the recorded audio
        requireView().findViewById<FloatingActionButton>(R.id.media_picker_audio_save).setOnClickListener {
            // store the audio path to the intent and send it back to the parent activity
            val returnIntent = Intent()
            // This key string is the contract for reading the path out of the result intent.
            returnIntent.putExtra(
                "ExtraReturnAudioPathKey", viewModel.audioFilename.value)
            // The result is set before finish so it is delivered with the closing activity.
            parentActivity.setResult(Activity.RESULT_OK, returnIntent)
            parentActivity.finish()
        }
    }

    /**
     * Sets the observers for some UI elements of this fragment.
     */
    private fun setObservers () {
        // register click event and start/stop record audio
        viewModel.isAudioRecordingOn.observe(this, Observer<Boolean> { isRecording ->
            if (isRecording == true){
                // UI changes on start record
                //noinspection ConstantConditions
                requireView().findViewById<TextView>(R.id.media_picker_audio_record_start_info_text).visibility = View.INVISIBLE
                //noinspection ConstantConditions
                requireView().findViewById<TextView>(R.id.media_picker_audio_record_stop_info_text).visibility = View.VISIBLE
                //noinspection ConstantConditions
                requireView().findViewById<LinearLayout>(R.id.media_picker_audio_player).visibility = View.GONE
                //noinspection ConstantConditions
                requireView().findViewById<LinearLayout>(R.id.media_picker_audio_recording_layout).visibility = View.VISIBLE
                // start new recording
                startRecording()
            } else {
                // UI changes on stop record
                //noinspection ConstantConditions
                requireView().findViewById<TextView>(R.id.media_picker_audio_record_start_info_text).visibility = View.VISIBLE
                //noinspection ConstantConditions
                requireView().findViewById<TextView>(R.id.media_picker_audio_record_stop_info_text).visibility = View.INVISIBLE
                //noinspection ConstantConditions
                requireView().findViewById<LinearLayout>(R.id.media_picker_audio_player).visibility = View.VISIBLE
                //noinspection ConstantConditions
                requireView().findViewById<LinearLayout>(R.id.media_picker_audio_recording_layout).visibility = View.GONE
                // cancel audio recording
                stopRecording()
            }
        })
        // register click event and start/stop play audio
        viewModel.isPlayingOn.observe(this, Observer<Boolean> { isPlaying ->
            if (isPlaying == true){
                // UI changes on start play
                //noinspection ConstantConditions
                requireView().findViewById<MaterialButton>(R.id.media_picker_audio_play).visibility = View.GONE
                //noinspection ConstantConditions
                requireView().findViewById<MaterialButton>(R.id.media_picker_audio_stop).visibility = View.VISIBLE
            } else {
                // UI changes on stop play
                //noinspection ConstantConditions
                requireView().findViewById<MaterialButton>(R.id.media_picker_audio_play).visibility = View.VISIBLE
                //noinspection ConstantConditions
                requireView().findViewById<MaterialButton>(R.id.media_picker_audio_stop).visibility = View.GONE
            }
        })
    }

    /**
     * Stops the playing and the recording with the view, so no timer or recorder runs on without it.
     */
    override fun onDestroyView() {
        stopPlaying()
        if (recorder != null) {
            viewModel.isAudioRecordingOn.value = false
            stopRecording()
        }
        super.onDestroyView()
    }

    /**
     * Listens if this fragment is viewed by the user and reports all changes.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // The flag is set before checkPermission, which only asks when the fragment is both
        // attached and selected.
        this.isFragmentSelected = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
        checkPermission()
    }


    // MARK: Play
    /**
     * Starts playing the recorded audio and updates the seek bar.
     */
    private fun startPlaying () {
        // the play state is now enabled
        viewModel.isPlayingOn.value = true
        // initiates a new timer to update the seek bar
        audioTimerPlaying = Timer()
        // Starts at once and repeats every audioTimerPeriod ms on the timer's own thread.
        audioTimerPlaying?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateAudioPlayer()
            }
        }, 0, audioTimerPeriod)
        player = MediaPlayer()
        // try to set data source as the last recorded audio path
        try {
            player?.setDataSource(viewModel.audioFilename.value)
            player?.prepareAsync()
        } catch (e: IOException) {
            // Nothing to play: the player goes and the screen is back to Play.
            player?.release()
            player = null
            stopPlaying()
        }
        // set recorded audio length to max seek bar value
        player?.setOnPreparedListener {
            //noinspection ConstantConditions
            requireView().findViewById<SeekBar>(R.id.media_picker_audio_seekbar).max = it.duration
            it.start()
        }
        // stop play if audio ran to its end
        player?.setOnCompletionListener {
            // Reaching the end goes through the same path as the stop button, so the timer and UI
            // are reset.
            stopPlaying()
        }
    }

    /**
     * Stops playing the recorded audio.
     */
    private fun stopPlaying () {
        // cancel the scheduled timer
        audioTimerPlaying?.cancel()
        player?.stop()
        // One last update after the timer is cancelled, so the seek bar shows the final position.
        updateAudioPlayer()
        player?.release()
        player = null
        // the play state is now disabled
        viewModel.isPlayingOn.value = false
    }

    // MARK: Record
    /**
     * Starts a new audio recording and shows its start date.
     */
    private fun startRecording () {
        // stop playing if it was still running
        stopPlaying()
        // Cancels any earlier recording timer so two timers never update the counter together.
        audioTimerRecording?.cancel()
        // initiates a new timer for counting time of recording
        audioTimerRecording = Timer()
        audioTimerRecording?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateCurrentTime()
            }
        }, 0, audioTimerPeriod)
        // create recorder
        val recorder = MediaRecorder()
        // set the source of the audio
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        // set the output format
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        // set the output file
        recorder.setOutputFile(viewModel.audioFilename.value)
        // set the encoder
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        // try to prepare the recorder
        try {
            recorder.prepare()
        } catch (e: IOException) {
            // Nothing can be recorded: the recorder goes and recording is switched off again.
            recorder.release()
            viewModel.isAudioRecordingOn.value = false
            return
        }
        // start recording
        recorder.start()
        // record startTime of recording for local saving
        viewModel.audioStartTime = System.currentTimeMillis()
        // Formats in the device's default locale and time zone.
        val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm")
        val dateString = sdf.format(Date(viewModel.audioStartTime))
        //noinspection ConstantConditions
        requireView().findViewById<TextView>(R.id.media_picker_audio_date).text = dateString
        // Kept in the field so stopRecording can stop and release this recorder later.
        this.recorder = recorder
    }

    /**
     * Stops the current recording and resets the UI.
     */
    private fun stopRecording () {
        // record endTime of recording for local saving
        viewModel.audioEndTime = System.currentTimeMillis()
        // cancel the scheduled timer
        audioTimerRecording?.cancel()
        audioTimerRecording = null
        // stop recording on recorded and release recorder
        recorder?.apply {
            // MediaRecorder requires stop before release. After release the object is unusable,
            // hence the null below.
            try {
                stop()
            } catch (e: RuntimeException) {
                // Nothing was recorded yet, e.g. a stop right after the start; release all the same.
            }
            release()
        }
        recorder = null
        // reset UI elements
        //noinspection ConstantConditions
        requireView().findViewById<SeekBar>(R.id.media_picker_audio_seekbar).progress = 0
        // Resets the play state so the play button is shown again after a recording.
        viewModel.isPlayingOn.value = false
    }

    /**
     * Updates the audio player if the current playing position changes.
     */
    private fun updateAudioPlayer(){
        // Called from the timer thread. If the fragment is detached, activity is null and the
        // update is skipped.
        activity?.runOnUiThread {
            // update seek bar with current player pos
            player?.let {
                //noinspection ConstantConditions
                requireView().findViewById<SeekBar>(R.id.media_picker_audio_seekbar).progress = it.currentPosition
            }
        }
    }

    /**
     * Updates the time counter of the running recording.
     */
    private fun updateCurrentTime(){
        // Runs on a timer thread, so the UI write is posted to the main thread. Example: 3725 s
        // gives 3725 % 3600 / 60 = 2 and 3725 % 60 = 5, shown as "02:05"; whole hours are dropped.
        activity?.runOnUiThread {
            // calculate current recording duration
            val recordTime = (System.currentTimeMillis() - viewModel.audioStartTime) / 1000
            // Set recorded time on UI
            val timeString =
                String.format("%02d:%02d", recordTime % 3600 / 60, recordTime % 60)
            //noinspection ConstantConditions
            requireView().findViewById<TextView>(R.id.media_picker_audio_current_time).text = timeString
        }
    }

    /**
     * Asks the permission manager to check for permissions and adjusts the UI if needed.
     */
    private fun checkPermission () {
        // setUserVisibleHint can be called before the fragment is attached, so a null context
        // skips the request.
        if ((context != null) && isFragmentSelected) {
            // check for permission
            PermissionsManager.requestPermission(
                parentActivity,
                Manifest.permission.RECORD_AUDIO,
                resources.getString(R.string.media_picker_permisison_audio),
                {
                    //noinspection ConstantConditions
                    requireView().findViewById<RelativeLayout>(R.id.media_picker_audio_error_layout).visibility = View.GONE
                    //noinspection ConstantConditions
                    requireView().findViewById<ConstraintLayout>(R.id.media_picker_audio_layout).visibility = View.VISIBLE
                },
                {}
            )
        }
    }
}
