package ch.jallevik.alpinepro.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSMessageAttachment
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageTranslationFormat
import ch.jallevik.alpinepro.ui.adapters.SosMessageAttachmentsRecyclerViewer
import ch.jallevik.alpinepro.ui.adapters.ViewPropertyMultiSelectionDropdownAdapter
import ch.jallevik.alpinepro.utils.HelperLogin
import ch.jallevik.alpinepro.utils.Helpers
import ch.jallevik.alpinepro.utils.PermissionsManager
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import ch.jallevik.alpinepro.viewmodels.SOSViewModel

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.squareup.moshi.Moshi

import java.text.SimpleDateFormat

/**
 * Screen to create, save and send an SOS message. It loads the message format and translations
 * from storage or from the server, and lets the user add media attachments.
 */
class SOSMessageActivity : AppCompatActivity() {

    lateinit var viewModel: SOSViewModel

    /**
     * [GestureDetector] for main layout.
     */
    private lateinit var gestureDetector: GestureDetector

    /**
     * Container for all element groups that should be error checked when sending the data out.
     */
    var propertyGroups = ArrayList<PropertyGroup>()

    /**
     * Container for all items that should be translated and within this container the key that should be used.
     */
    var textElements = ArrayList<PropertyTextElement>()

    /**
     * extraMessageData carries a SOSMessageFormat as JSON. extraMessageCreationTime carries the
     * creation time as "dd.MM.yyyy HH:mm:ss".
     */
    companion object {
        const val attachmentRequestCode = 100
        const val extraMessageData = "extraMessageData"
        const val extraMessageId = "extraMessageId"
        const val extraMessageCreationTime = "extraMessageCreationTime"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sos_message)

        //Activate gesture detector
        gestureDetector = GestureDetector(this, CustomGestureDetector(this))
        findViewById<ScrollView>(R.id.sos_message_layout).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        viewModel = ViewModelProviders.of(this).get(SOSViewModel::class.java)

        //Set toolbar for activity
        setSupportActionBar(findViewById(R.id.task_details_toolbar))
        // The support action bar exists only because the toolbar was set on the line above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        //Get message format. Get message if possible from internal storage
        val data = intent.getStringExtra(extraMessageData)
        // No message data means a new message: the format comes from storage, or from the server
        // when nothing is stored.
        if (data.isNullOrEmpty()) {
            val messageFormat = SOSEventsHelper.getMessageFormat(this)

            if (messageFormat == null) {
                val details = HelperLogin.getDetails(this)
                viewModel.getMessageFormat(details.email, details.password, details.tenant)
            } else {
                viewModel.messageFormat.value = messageFormat
            }

            // Only a new message starts unsaved, which shows the create button. A message passed
            // in by extra keeps the view model's saved state.
            viewModel.isMessageSaved.value = false
        } else {
            val moshi = Moshi.Builder().build()
            val format = moshi.adapter(SOSMessageFormat::class.java)
            // data can't be null here because of the isNullOrEmpty check above. It must be JSON of
            // SOSMessageFormat.
            viewModel.messageFormat.value = format.fromJson(data)
        }

        //Get translations either from internal storage or from server
        val messageTranslations = SOSEventsHelper.getMessageTranslations(this)

        if (messageTranslations == null) {
            val details = HelperLogin.getDetails(this)
            viewModel.getMessageTranslations(
                details.email,
                details.password,
                details.tenant
            )
        } else {
            viewModel.messageTranslations.value = messageTranslations
        }

        //Set layout appropriate for locked state or not etc.
        setLayout()

        //Set observers for ui elements
        setObservers()

        //Set listeners for ui elements
        setListeners()


        //Setting attachments RecyclerView
        val attachmentsRecyclerLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        // The adapter reads attachments through the view model. onActivityResult refreshes it
        // after adding media.
        val attachmentsRecyclerAdapter = SosMessageAttachmentsRecyclerViewer(viewModel)

        findViewById<RecyclerView>(R.id.sos_message_details_recycler_viewer).apply {
            setHasFixedSize(true)
            layoutManager = attachmentsRecyclerLayoutManager
            adapter = attachmentsRecyclerAdapter
        }
    }


    /**
     * Function that is called when the user starts scrolling on the [ScrollView]. Is used to close
     *   the keyboard.
     */
    fun onUserScroll() {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The token only identifies the window, so the location field's token closes the keyboard
        // whatever field has focus.
        inputMethodManager.hideSoftInputFromWindow(
            findViewById<EditText>(R.id.sos_message_details_map_user_location).windowToken,
            0
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sos_toolbar_languages, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //region Layout, Observers, Listeners

    /**
     * Function to set the layout depending on the users input.
     */
    private fun setLayout() {
        // Starts at 180 degrees, the angle the expand listener uses for a collapsed map.
        findViewById<ImageButton>(R.id.sos_message_details_map_expand).animate().rotation(180f)
            .start()
        findViewById<EditText>(R.id.sos_message_details_map_user_location).setTextColor(
            resources.getColor(
                R.color.colorAccent
            )
        )
        // Placeholder in the accent colour until the location observer replaces the text and
        // switches to the highlighted colour.
        findViewById<EditText>(R.id.sos_message_details_map_user_location).setText(resources.getString(R.string.general_acquiring_gps_location))

        // This runs right after the format is set. When the format is still being fetched from the
        // server, the value is null here, so the condition is false and the card stays visible.
        if (viewModel.messageFormat.value?.locked == true &&
            (viewModel.messageFormat.value?.attachments == null ||
            viewModel.messageFormat.value?.attachments?.size == 0)
        ) {
            findViewById<CardView>(R.id.sos_message_details_attachments_layout).visibility =
                View.GONE
        }
    }

    /**
     * Function to set the [Observer]s of elements.
     */
    private fun setObservers() {
        viewModel.userLocationText.observe(
            this,
            Observer<String> {
                findViewById<EditText>(R.id.sos_message_details_map_user_location).setText(
                    viewModel.userLocationText.value
                )
                findViewById<EditText>(R.id.sos_message_details_map_user_location).setTextColor(
                    resources.getColor(R.color.colorTextReferenceHighlighted)
                )
            }
        )

        // The Boolean value is ignored: every change of the flag, true or false, stores the
        // current format.
        viewModel.shouldUpdateMessageFormat.observe(
            this,
            Observer<Boolean> {
                SOSEventsHelper.storeMessageFormat(this, viewModel.messageFormat.value)
            }
        )

        // As above, every change of this flag stores the current translations, whatever its value.
        viewModel.shouldUpdateMessageTranslations.observe(
            this,
            Observer<Boolean> {
                SOSEventsHelper.storeMessageTranslations(
                    this,
                    viewModel.messageTranslations.value
                )
            }
        )

        // A locked format hides both create and send. Otherwise, being saved swaps the create
        // button for the send container.
        viewModel.isMessageSaved.observe(
            this,
            Observer<Boolean> {
                if (viewModel.messageFormat.value?.locked == true) {
                    findViewById<MaterialButton>(R.id.sos_message_create).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.sos_message_send_container).visibility =
                        View.GONE
                } else {
                    findViewById<MaterialButton>(R.id.sos_message_create).visibility =
                        if (it) View.GONE else View.VISIBLE
                    findViewById<RelativeLayout>(R.id.sos_message_send_container).visibility =
                        if (it) View.VISIBLE else View.GONE
                }
            }
        )

        viewModel.messageFormat.observe(this, SOSMessageFormatObserver(this))

        // The progress indicator takes the place of the send button while sending, so a second
        // send can't be started.
        viewModel.isSendingMessage.observe(this, Observer<Boolean> {
            findViewById<ProgressBar>(R.id.sos_message_send_progress_indicator).visibility =
                if (it) View.VISIBLE else View.GONE
            findViewById<MaterialButton>(R.id.sos_message_send).visibility =
                if (it) View.GONE else View.VISIBLE
        })

        viewModel.shouldDisplayError.observe(this, Observer<Boolean> {
            // Reset the flag so the same error isn't shown again: LiveData hands its latest value
            // to each new observer, for example after a rotation. Setting false re-runs this
            // observer, but the check above stops it there.
            if (it == true) {
                Snackbar.make(
                    findViewById(R.id.sos_message_layout),
                    Helpers.getLocalizedMessageFromErrorCode(
                        this,
                        viewModel.errorCode,
                        viewModel.errorMessage
                    ),
                    Snackbar.LENGTH_LONG
                ).show()
                viewModel.shouldDisplayError.value = false
                viewModel.errorMessage = ""
            }
        })
    }

    /**
     * Function to set the [OnClickListener] of elements.
     */
    private fun setListeners() {
        findViewById<MaterialButton>(R.id.sos_message_details_attachments_add).setOnClickListener {
            val intent = Intent(this, MediaPickerActivity::class.java)
            startActivityForResult(intent, attachmentRequestCode)
        }

        findViewById<MaterialButton>(R.id.sos_message_create).setOnClickListener {
            if (this.intent.hasExtra(extraMessageCreationTime)) {
                val creationTime =
                    this.intent.getStringExtra(extraMessageCreationTime)
                // The creation time must match "dd.MM.yyyy HH:mm:ss", or parse throws
                // ParseException. It is read in the device's default time zone and passed on as
                // epoch milliseconds.
                val date = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(creationTime)
                saveMessage(date.time, NoOpCallback)
            } else {
                // Without a creation time extra, 0 is passed as the timestamp.
                saveMessage(0, NoOpCallback)
            }
        }

        findViewById<MaterialButton>(R.id.sos_message_send).setOnClickListener(
            SendMessageClickListener(this)
        )

        findViewById<ImageButton>(R.id.sos_message_details_map_expand).setOnClickListener {
            if (findViewById<RelativeLayout>(R.id.sos_message_details_map_container).visibility == View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.sos_message_details_map_container).visibility =
                    View.GONE
                findViewById<ImageButton>(R.id.sos_message_details_map_expand).animate().rotation(
                    180f
                ).start()
            } else {
                findViewById<RelativeLayout>(R.id.sos_message_details_map_container).visibility =
                    View.VISIBLE
                findViewById<ImageButton>(R.id.sos_message_details_map_expand).animate().rotation(
                    0f
                ).start()
            }
        }
    }
    //endregion


    //region Utility Functions

    /**
     * Function to save the message locally.
     *
     * @param timestamp Long of the timestamp of the creation of the message.
     * @param onCompleted Function to run when the saving is completed.
     */
    private fun saveMessage(timestamp: Long, onCompleted: () -> Unit) {
        SOSEventsHelper.addMessage(
            this,
            viewModel.messageFormat.value,
            viewModel.userLocation.value,
            timestamp,
            false,
            SaveMessageCompletion(this, onCompleted)
        )
    }

    /**
     * Function to send the SOSReport to the server.
     */
    internal fun sendReport(synced: Boolean) {

        if (synced) {
            val details = HelperLogin.getDetails(this)
            viewModel.sendReport(
                email = details.email,
                password = details.password,
                tenant = details.tenant,
                messageId = viewModel.messageFormat.value?.guid ?: "",
                completed = SendReportCallback(this)
            )
        } else {
            // LiveData setValue may only be called on the main thread, so it goes through
            // runOnUiThread in case this runs on another thread. When not synced, only the
            // progress state is cleared and nothing is sent.
            runOnUiThread {
                viewModel.isSendingMessage.value = false
            }
        }
    }

    /**
     * Basic data class needed to store information of a special property group.
     *
     * @param view Object of the special displayed [CardView] representing the group.
     * @param name String of the name of the [view].
     * @param items [ArrayList] of the belonging [PropertyGroupItem] that this group maintains.
     */
    data class PropertyGroup(
        val view: CardView,
        val name: String,
        val items: ArrayList<PropertyGroupItem>
    )

    /**
     * Basic data class needed to store information about a item that is to be translated. The
     *   [viewObject] and [type] help to identify it at translation time.
     *
     * @param key Key of the string that should be translated.
     * @param viewObject [Any] object of the translated text element to be edited at later time.
     * @param type String of the type of the [viewObject].
     * @param value String of the value that needs to be translated.
     */
    data class PropertyTextElement(
        val key: String,
        val viewObject: Any,
        val type: String,
        val value: String
    )

    /**
     * Basic data class to work with the groups results. It is important to know if this field
     *   opened a error at submit time.
     *
     * @param hasError Should be set to true when the item opens a error at submit time.
     */
    data class PropertyGroupItem(var hasError: Boolean)

    //endregion


    //region Translating Content

    /**
     * Function to change all text of all [PropertyTextElement]s to the new [language].
     *
     * @param language String of the new language to be displayed.
     */
    internal fun updateTextElements(language: String) {

        /**
         * The type string picks the cast, so it must match the class of viewObject, or the cast
         * throws ClassCastException. Elements with any other type are skipped.
         */
        textElements.forEach {
            when (it.type) {
                "TextInputLayout" -> {
                    val textView = it.viewObject as TextInputLayout
                    textView.hint = viewModel.getTranslatedText(it.key, language)
                }
                "TextView" -> {
                    val textView = it.viewObject as TextView
                    textView.text = viewModel.getTranslatedText(it.key, language)
                }
                "DropDownAdapter" -> {
                    val adapter = it.viewObject as ArrayAdapter<String>

                    adapter.clear()
                    // For dropdowns, key holds one translation key per entry, joined by ";". For
                    // example, "a;b;c" gives three entries in that order.
                    it.key.split(";").forEach { key ->
                        adapter.add(viewModel.getTranslatedText(key, language))
                    }
                    adapter.notifyDataSetChanged()
                }
                "DropDownAdapterMultiSelection" -> {
                    val adapter =
                        it.viewObject as ViewPropertyMultiSelectionDropdownAdapter
                    // The multi-selection adapter translates its own entries, so it only gets the
                    // language.
                    adapter.setLanguage(language)

                }
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Back in the toolbar closes the activity and consumes the event. Language items fall
            // through to the default handling.
            android.R.id.home -> {
                closeActivity()
                return true
            }
            R.id.sos_message_language_en -> updateTextElements("en")
            R.id.sos_message_language_de -> updateTextElements("de")
            R.id.sos_message_language_fr -> updateTextElements("fr")
            R.id.sos_message_language_it -> updateTextElements("it")
            R.id.sos_message_language_nl -> updateTextElements("nl")
            R.id.sos_message_language_ru -> updateTextElements("ru")
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    //endregion

    /**
     * Function executed when the toolbar back button is pressed.
     */
    internal fun closeActivity() {
        this.finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled picker, leave the attachments
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                attachmentRequestCode -> {
                    //Add the newly captured media to the attachments of the message
                    if (viewModel.messageFormat.value?.attachments == null) {
                        viewModel.messageFormat.value?.attachments =
                            ArrayList()
                    }

                    // Both keys may be present in one result, and each path found becomes its own
                    // attachment.
                    val imagePath = data?.getStringExtra("ExtraReturnImagePathKey")
                    val audioPath = data?.getStringExtra("ExtraReturnAudioPathKey")

                    if (imagePath != null) {
                        viewModel.messageFormat.value?.attachments?.add(
                            SOSMessageAttachment(
                                imagePath,
                                false
                            )
                        )
                        findViewById<RecyclerView>(R.id.sos_message_details_recycler_viewer).adapter?.notifyDataSetChanged()
                    }
                    if (audioPath != null) {
                        viewModel.messageFormat.value?.attachments?.add(
                            SOSMessageAttachment(
                                audioPath,
                                false
                            )
                        )
                        findViewById<RecyclerView>(R.id.sos_message_details_recycler_viewer).adapter?.notifyDataSetChanged()
                    }

                    // Marks the message unsaved after any OK result, even one with no path. This
                    // shows the create button again unless the format is locked.
                    viewModel.isMessageSaved.value = false
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The map fragment's granted callback runs from here after the user first allows the location.
        PermissionsManager.onRequestPermissionsResult(this, findViewById<ScrollView>(R.id.sos_message_layout), true, Snackbar.LENGTH_LONG, requestCode, permissions, grantResults)
    }
}
