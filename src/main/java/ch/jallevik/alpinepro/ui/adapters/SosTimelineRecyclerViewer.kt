/*
 * Shows an SOS patrol timeline as cards, one card for each TimelineOperation given through
 * updateData. bindViews rebuilds a card by walking the operation's events in order. Patrol start
 * and end fill fixed fields. Each emergency start inflates a new row, which a later emergency end
 * completes. Each message inflates a row whose colored text comes from getMessageDisplay. Tapping
 * a message row serializes it with Moshi and opens SOSMessageActivity. A marker flags operations
 * that are not yet synced.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity
import ch.jallevik.alpinepro.ui.activities.SOSTimelineActivity
import ch.jallevik.alpinepro.utils.Helpers

import com.squareup.moshi.Moshi

class SosTimelineRecyclerViewer() :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * onBindViewHolder and getItemCount both index this list, so its size must match what the
     * RecyclerView was last told.
     */
    private var events = ArrayList<SOSTimelineActivity.TimelineOperation>()

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it are seen
     * here. Redrawing is left to the RecyclerView notify calls.
     */
    fun updateData(udpatedEvents: ArrayList<SOSTimelineActivity.TimelineOperation>) {
        events = udpatedEvents
    }

    /**
     * Wraps one timeline card. Child views are looked up by id on every bind.
     */
    class ViewHolder(private val parent: CardView) :
        RecyclerView.ViewHolder(parent) {

        fun bindViews(timelineOperation: SOSTimelineActivity.TimelineOperation) {
            // Holders are recycled, so the emergency and message rows and the stop time from an
            // earlier binding are removed first. Otherwise they would pile up or show on an open patrol.
            parent.findViewById<LinearLayout>(R.id.sos_timeline_patrol_emergency_list)
                .removeAllViews()
            parent.findViewById<LinearLayout>(R.id.sos_timeline_patrol_stop_layout).visibility = View.GONE

            // Holds the emergency row created most recently in this bind. An EndEmergency writes
            // its time into this row. If no StartEmergency came earlier in the list, it stays null
            // and that stop time is not shown.
            var emergencyLayout: LinearLayout? = null
            // Rows are appended in event order. For example, start, message, start, end gives
            // emergency, message, emergency, and the end fills the second emergency row.
            timelineOperation.event.forEach {
                when (it.type) {
                    SOSEventType.StartPatrol -> {

                        //Start
                        parent.findViewById<EditText>(R.id.sos_timeline_patrol_start_text)
                            .setText(
                                Helpers.getFormattedLongDate(
                                    it.event.timestamp
                                )
                            )
                    }
                    // The stop layout was hidden at the top of the bind, so it shows only when
                    // this operation holds an EndPatrol event.
                    SOSEventType.EndPatrol -> {

                        // End patrol
                        parent.findViewById<LinearLayout>(R.id.sos_timeline_patrol_stop_layout).visibility =
                            View.VISIBLE

                        parent.findViewById<EditText>(R.id.sos_timeline_patrol_stop_text)
                            .setText(
                                Helpers.getFormattedLongDate(
                                    it.event.timestamp
                                )
                            )
                    }
                    SOSEventType.StartEmergency -> {
                        // Each start gets its own row, inflated without a parent and appended
                        // below. It replaces emergencyLayout, so any later end applies to this
                        // row.
                        emergencyLayout =
                            LayoutInflater.from(parent.context)
                                .inflate(
                                    R.layout.view_sos_timeline_emergency,
                                    null
                                ) as LinearLayout

                        //Start Emergency
                        emergencyLayout?.findViewById<TextView>(R.id.sos_timeline_emergency_start_text)
                            ?.text = Helpers.getFormattedLongDate(
                            it.event.timestamp
                        )

                        //Add the emergency element
                        parent.findViewById<LinearLayout>(R.id.sos_timeline_patrol_emergency_list)
                            .addView(emergencyLayout)
                    }
                    SOSEventType.EndEmergency -> {

                        // If two ends follow one start, the second end overwrites the stop time
                        // written by the first.
                        emergencyLayout?.findViewById<TextView>(R.id.sos_timeline_emergency_stop_text)
                            ?.text = Helpers.getFormattedLongDate(
                            it.event.timestamp
                        )
                    }
                    SOSEventType.Message -> {
                        val messageLayout =
                            LayoutInflater.from(parent.context)
                                .inflate(
                                    R.layout.view_sos_timeline_message,
                                    null
                                ) as LinearLayout

                        // The row's text comes from the message's groups and entries. A null
                        // message gives empty text.
                        messageLayout.findViewById<TextView>(R.id.sos_timeline_emergency_message)?.text =
                            getMessageDisplay(
                                parent.context,
                                it.event.message
                            )


                        parent.findViewById<LinearLayout>(R.id.sos_timeline_patrol_emergency_list)
                            .addView(messageLayout)

                        // The listener captures this event. The message is serialized to JSON only
                        // when the row is tapped, not while binding.
                        messageLayout.setOnClickListener { v ->
                            //Start message intent
                            val messageAdapter =
                                Moshi.Builder()
                                    .build()
                                    .adapter(SOSMessageFormat::class.java)
                            val messageJson = messageAdapter.toJson(it.event.message)
                            val messageActivityIntent = Intent(
                                v.context,
                                SOSMessageActivity::class.java
                            )
                            messageActivityIntent.putExtra(
                                SOSMessageActivity.extraMessageData,
                                messageJson
                            )
                            // The guid travels as its own extra next to the JSON. It is null when
                            // the message is null.
                            messageActivityIntent.putExtra(
                                SOSMessageActivity.extraMessageId,
                                it.event.message?.guid
                            )
                            parent.context.startActivity(messageActivityIntent)
                        }

                        // If locked is true, the sent icon shows and the plain message icon hides.
                        // If locked is false, or the message or flag is null, the plain icon shows
                        // instead. Exactly one of the two icons is visible.
                        messageLayout.findViewById<ImageView>(R.id.sos_timeline_message_sent_icon).visibility =
                            it.event.message?.locked?.let {
                                if (it) View.VISIBLE else View.GONE
                            } ?: View.GONE

                        messageLayout.findViewById<ImageView>(R.id.sos_timeline_message_icon).visibility =
                            it.event.message?.locked?.let {
                                if (it) View.GONE else View.VISIBLE
                            } ?: View.VISIBLE
                    }
                    else -> {
                    }
                }
            }

            // This is set on every bind, so a recycled card never keeps the marker from an earlier
            // operation.
            parent.findViewById<ImageView>(R.id.sos_timeline_not_synced_indicator).visibility =
                if (!timelineOperation.isSynced) View.VISIBLE else View.GONE
        }

        /**
         * Lays out all entries of all groups on one line, in order. A required entry with no value
         * shows only its highlighted name, marking it as still to fill in. Any other entry shows
         * its name and its value, each in its own color.
         */
        private fun getMessageDisplay(
            context: Context,
            message: SOSMessageFormat?
        ): SpannableStringBuilder {
            val messageDisplay = SpannableStringBuilder()

            // offset always equals the length appended so far, so each span starts where its text
            // begins.
            var offset = 0
            message?.groups?.forEach { group ->
                group.entries.forEach { entry ->
                    val isEditable = entry.isRequired &&
                            entry.value.isNullOrEmpty()

                    // This path is taken only when the entry is required and its value is null or
                    // empty. A value that is not required falls to the name-value path even if it
                    // is empty.
                    if (isEditable) {
                        val presentation = "${entry.name}:" + "    "
                        messageDisplay.append(presentation)
                        // The span ends 4 characters early, so the trailing spaces are not
                        // colored. For example, name "Age" gives "Age:    " of length 8, and both
                        // spans cover 0 to 4.
                        messageDisplay.setSpan(
                            BackgroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.colorAccent
                                )
                            ),
                            offset,
                            offset + presentation.length - 4,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        messageDisplay.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.colorPrimary
                                )
                            ),
                            offset,
                            offset + presentation.length - 4,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // In the example, offset moves from 0 to 8, past the spaces.
                        offset += presentation.length
                    } else {
                        // For example, continuing at offset 8, name "Team" gives "Team: ". Its
                        // span covers 8 to 14.
                        val presentation = "${entry.name}: "
                        messageDisplay.append(presentation)
                        messageDisplay.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.colorTextReferenceHighlighted
                                )
                            ),
                            offset,
                            offset + presentation.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        offset += presentation.length
                        // For example, value "Red" gives "Red    ", colored from 14 to 21. offset
                        // ends at 21. Exclusive spans do not spread onto text appended after them.
                        val value = "${entry.value}" + "    "
                        messageDisplay.append(value)
                        messageDisplay.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    context,
                                    R.color.colorTextReference
                                )
                            ),
                            offset,
                            offset + value.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        offset += value.length
                    }
                }
            }

            return messageDisplay
        }
    }

    /**
     * Passing false for attachToRoot leaves adding the card to the RecyclerView. The layout's root
     * must be a CardView, or the cast fails.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view: CardView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.recyclerview_item_sos_timeline,
                parent,
                false
            ) as CardView

        return ViewHolder(view)
    }

    /**
     * bind the fields in the [View] to the data object
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Null items in the list are skipped, which leaves the holder showing what it showed
        // before.
        events?.let {
            it[position]?.let {
                (holder as ViewHolder).bindViews(it)
            }
        }
    }

    /**
     * This is the size of the list last passed to updateData, or 0 before any call.
     */
    override fun getItemCount(): Int {
        return events?.size ?: 0
    }
}
