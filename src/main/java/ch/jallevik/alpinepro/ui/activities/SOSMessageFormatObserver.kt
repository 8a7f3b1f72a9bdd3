/*
 * Builds the SOS message form from an observed SOSMessageFormat. On each onChanged call, every
 * group becomes a card, either reused by name from activity.propertyGroups or inflated, added to
 * the details container and registered. Each entry becomes a row whose layout and wiring depend on
 * its SOSMessageFormatType, filled from entry.value and given listener objects that share the
 * entry, group container, PropertyGroup and activity. Every title and adapter is recorded in
 * activity.textElements, so one updateTextElements call at the end, keyed by the device language,
 * covers the whole form. Required date/time and text entries set per-group error flags, and a
 * locked format disables inputs and hides the create, send and attachment controls.
 */
package ch.jallevik.alpinepro.ui.activities

import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageFormatType
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity.PropertyGroup
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity.PropertyGroupItem
import ch.jallevik.alpinepro.ui.activities.SOSMessageActivity.PropertyTextElement
import ch.jallevik.alpinepro.ui.adapters.ViewPropertyMultiSelectionDropdownAdapter
import ch.jallevik.alpinepro.ui.adapters.ViewPropertyMultiSelectionDropdownAdapter.MultiSelectionItem
import ch.jallevik.alpinepro.utils.Helpers

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale

/**
 * Keeps only the activity reference. All state it reads or changes (propertyGroups, textElements,
 * viewModel, the launching intent and the activity's views) belongs to SOSMessageActivity, so
 * every findViewById here depends on the activity's content view already being in place.
 */
internal class SOSMessageFormatObserver(private val activity: SOSMessageActivity) : Observer<SOSMessageFormat> {
    override fun onChanged(format: SOSMessageFormat) {
        // A group whose name is null is filed under "Details". Several unnamed groups therefore
        // merge into a single card, because the lookup below matches cards by name.
        format.groups.forEach { group ->
            val groupName = group.group ?: "Details"
            // Cards are matched by name, so entries from a later group with the same name are
            // appended to the existing card's container rather than creating a second card.
            var propertyGroup = activity.propertyGroups.find { it.name == groupName }
            val groupLayout: LinearLayout
            if(propertyGroup != null){
                // An existing card keeps its listeners and title registration, so only its inner
                // container is needed.
                groupLayout = propertyGroup.view.findViewById(R.id.group_container)
            }
            else{
                // The parent is passed only so the card gets that container's layout params.
                // attachToRoot is false, which is why addView is called explicitly on the next
                // line.
                val newGroup = LayoutInflater.from(activity).inflate(
                    R.layout.view_property_group,
                    activity.findViewById<LinearLayout>(R.id.sos_message_details_container),
                    false
                ) as CardView
                activity.findViewById<LinearLayout>(R.id.sos_message_details_container).addView(newGroup)
                val propertyGroupItems = arrayListOf<PropertyGroupItem>()
                // The new PropertyGroup starts with an empty item list. Rows that track errors add
                // their PropertyGroupItem to it, and the group error indicator is derived from
                // that list.
                propertyGroup = PropertyGroup(newGroup, groupName, propertyGroupItems)
                activity.propertyGroups.add(propertyGroup)
                groupLayout = newGroup.findViewById(R.id.group_container)
                // The group name is registered as a TextView element with an empty fourth
                // argument, so the title is handled together with all row titles when
                // updateTextElements runs after the loop.
                activity.textElements.add(
                    PropertyTextElement(
                        groupName,
                        newGroup.findViewById<TextView>(R.id.group_title), "TextView", ""))
                // The click listener gets both the card and the activity.
                newGroup.findViewById<LinearLayout>(R.id.group_title_container).setOnClickListener(GroupToggleClickListener(newGroup, activity))
            }

            // The loop is labelled so that return@entries skips only the current entry. A null
            // type is read as 0, and any value that fromInt cannot map drops the entry without
            // adding a row.
            group.entries.forEach entries@ { entry ->
                val entryType = SOSMessageFormatType.fromInt(entry.type ?: 0) ?: return@entries
                when (entryType) {
                    SOSMessageFormatType.DateTime,
                    SOSMessageFormatType.Date,
                    SOSMessageFormatType.AutoDateTime -> {
                        // The item starts without an error. Its real state is set further down,
                        // once entry.value may have been filled from the creation time.
                        val groupItem = PropertyGroupItem(false)
                        propertyGroup.items.add(groupItem)
                        // The "00" pattern pads to two digits. For example, day 5 becomes "05" and
                        // minute 7 becomes "07", giving "05.03.2024" and "09:07".
                        val decimalFormat = DecimalFormat("00")
                        // Despite its name, inflater holds the inflated row, which is also handed
                        // to the click listeners below.
                        val inflater = LayoutInflater.from(activity).inflate(R.layout.view_property_datetime, groupLayout, false) as LinearLayout
                        activity.textElements.add(
                            PropertyTextElement(
                                entry.name,
                                inflater.findViewById<TextView>(R.id.view_property_datetime_title),
                            "TextView",
                            ""
                            ))
                        // Date entries show only the date field. Hiding the time view also hides
                        // its text and click target, although a listener is still attached to it
                        // below.
                        if (entryType == SOSMessageFormatType.Date) {
                            inflater.findViewById<TextView>(R.id.view_property_time_value).visibility =
                                View.GONE
                        }

                        // Auto-filling happens only when the entry is still empty, so a value
                        // already stored on the entry is never overwritten by the creation time.
                        if(entry.value.isNullOrEmpty()) {
                            val isAutoDateTime =
                                (SOSMessageFormatType.fromInt(entry.type ?: 0) == SOSMessageFormatType.AutoDateTime)

                            // The auto value requires both the AutoDateTime type and the
                            // creation-time extra on the launching intent. Without the extra, the
                            // row shows the add-date and add-time placeholders.
                            if (isAutoDateTime && activity.intent.hasExtra(SOSMessageActivity.extraMessageCreationTime)) {
                                val creationTime = activity.intent.getStringExtra(SOSMessageActivity.extraMessageCreationTime)
                                // The extra is converted with Helpers.getDateTimeAsServerTime
                                // using the "dd.MM.yyyy HH:mm:ss" pattern. If getStringExtra
                                // yields null, the entry value becomes null and the placeholder
                                // branch below runs.
                                entry.value = creationTime?.let {
                                    Helpers.getDateTimeAsServerTime("dd.MM.yyyy HH:mm:ss", it)
                                }
                                // Filling the value changes the message, so isMessageSaved is set
                                // to false even though the user has not edited anything.
                                activity.viewModel.isMessageSaved.value = false
                            }
                        }

                        if (!entry.value.isNullOrEmpty()) {
                            // Calendar.MONTH is zero-based, hence the + 1 below. A March date has
                            // MONTH 2 and is shown as "03", while the year is printed unpadded.
                            val dateTime = Helpers.getDateTime(entry.value)
                            inflater.findViewById<TextView>(R.id.view_property_date_value).text =
                                "${decimalFormat.format(dateTime[Calendar.DAY_OF_MONTH])}.${decimalFormat.format(dateTime[Calendar.MONTH] + 1)}.${dateTime[Calendar.YEAR]}"
                            inflater.findViewById<TextView>(R.id.view_property_time_value).text =
                                "${decimalFormat.format(dateTime[Calendar.HOUR_OF_DAY])}:${decimalFormat.format(dateTime[Calendar.MINUTE])}"
                        } else {
                            inflater.findViewById<TextView>(R.id.view_property_date_value).text =
                                activity.resources.getString(R.string.sos_message_add_date)
                            inflater.findViewById<TextView>(R.id.view_property_time_value).text =
                                activity.resources.getString(R.string.sos_message_add_time)
                        }

                        // The date text, time text and "now" button each get their own listener
                        // class. All three receive the same entry, row, formatter, group item,
                        // group container and PropertyGroup.
                        inflater.findViewById<TextView>(R.id.view_property_date_value)
                            .setOnClickListener(
                                DateTimePropertyClickListener(
                                    entry,
                                    inflater,
                                    decimalFormat,
                                    groupItem,
                                    groupLayout,
                                    propertyGroup,
                                    activity
                                )
                            )
                        inflater.findViewById<TextView>(R.id.view_property_time_value)
                            .setOnClickListener(
                                DateTimePickerClickListener(
                                    entry,
                                    inflater,
                                    decimalFormat,
                                    groupItem,
                                    groupLayout,
                                    propertyGroup,
                                    activity
                                )
                            )
                        inflater.findViewById<MaterialButton>(R.id.view_property_add_time_now)
                            .setOnClickListener(
                                NowClickListener(
                                    entry,
                                    inflater,
                                    decimalFormat,
                                    groupItem,
                                    groupLayout,
                                    propertyGroup,
                                    activity
                                )
                            )
                        // A required entry that is still empty, even after auto-fill, shows the
                        // row error and marks its group item.
                        inflater.findViewById<View>(R.id.view_property_datetime_error).visibility =
                            (if (entry.isRequired && entry.value.isNullOrEmpty()) View.VISIBLE else View.GONE)
                        groupItem.hasError = entry.isRequired && entry.value.isNullOrEmpty()
                        // The group indicator is recomputed from every item added to this group so
                        // far. A later row in the same group can therefore switch it on, but the
                        // rows built in this pass never switch off an earlier error.
                        propertyGroup.view.findViewById<View>(R.id.group_error).visibility =
                            if (propertyGroup.items.any { it.hasError }) View.VISIBLE else View.GONE

                        // The lock flag is read from the view model's current messageFormat, not
                        // from the format passed to onChanged.
                        if (activity.viewModel.messageFormat.value?.locked == true) {
                            inflater.findViewById<TextView>(R.id.view_property_date_value).isEnabled =
                                false
                            inflater.findViewById<TextView>(R.id.view_property_time_value).isEnabled =
                                false
                            inflater.findViewById<MaterialButton>(R.id.view_property_add_time_now).visibility =
                                View.GONE
                        }

                        // The row is attached only after it is fully configured, so it first
                        // appears with its final text and enabled state.
                        groupLayout.addView(inflater)
                    }

                    // Drop-down rows add no PropertyGroupItem, so they never contribute to the
                    // group error indicator.
                    SOSMessageFormatType.DropDownSelection -> {
                        val inflater = LayoutInflater.from(activity).inflate(R.layout.view_property_combobox, groupLayout, false) as LinearLayout
                        // The options are separated by ";". For example, "Light;Serious" gives two
                        // entries, while an empty listValues gives a single empty entry.
                        val itemStrings = entry.listValues.split(";").toMutableList()
                        val adapter = ArrayAdapter(
                            activity,
                            R.layout.view_property_list_spinner_item_padding,
                            itemStrings
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        inflater.findViewById<Spinner>(R.id.view_property_combobox).adapter = adapter
                        if (!entry.value.isNullOrEmpty()) {
                            val selectedValue = entry.value ?: ""
                            // The stored value must exactly match one option string to be found.
                            // Matching is case-sensitive, with no trimming.
                            val selectedItemPosition = itemStrings.indexOf(selectedValue)
                            inflater.findViewById<Spinner>(R.id.view_property_combobox).setSelection(selectedItemPosition)
                        }
                        // The selection is set before the listener is assigned, so restoring the
                        // stored value is not reported as an initial listener call.
                        inflater.findViewById<Spinner>(R.id.view_property_combobox).onItemSelectedListener =
                            SelectorItemSelectedListener(
                                entry,
                                groupLayout,
                                propertyGroup,
                                activity
                            )
                        // The adapter itself is registered under the raw listValues string, which
                        // is separate from the title registration that follows.
                        activity.textElements.add(
                            PropertyTextElement(
                                entry.listValues,
                                adapter,
                                "DropDownAdapter",
                                ""
                            )
                        )
                        activity.textElements.add(
                            PropertyTextElement(
                                entry.name,
                                inflater.findViewById<TextView>(R.id.view_property_combobox_title),
                            "TextView",
                            ""
                            ))
                        if (activity.viewModel.messageFormat.value?.locked == true) {
                            inflater.findViewById<Spinner>(R.id.view_property_combobox).isEnabled = false
                        }
                        groupLayout.addView(inflater)
                    }

                    // Multi-selection rows also add no PropertyGroupItem and have no
                    // required-entry error display.
                    SOSMessageFormatType.MultiSelection -> {
                        val inflater = LayoutInflater.from(activity).inflate(R.layout.view_property_combobox, groupLayout, false) as LinearLayout
                        val itemStrings = entry.listValues.split(";")
                        // Stored selections are separated by ", ", unlike the ";" used for
                        // options. For example, value "A, C" with listValues "A;B;C" checks A and
                        // C and leaves B unchecked.
                        val selectedValues = entry.value?.split(", ")
                        val itemsSelectionState = mutableListOf<MultiSelectionItem>()
                        itemStrings.forEach { item ->
                            val isItemSelected = selectedValues?.contains(item)
                            itemsSelectionState.add(
                                MultiSelectionItem(
                                    item,
                                    isItemSelected ?: false
                                )
                            )
                        }
                        // The adapter receives the view model and a SelectorValueInvoker built
                        // from the same entry, group container and PropertyGroup that the single
                        // drop-down's listener uses.
                        val adapter = ViewPropertyMultiSelectionDropdownAdapter(
                            activity,
                            R.layout.view_property_list_spinner_item_checkbox,
                            itemsSelectionState,
                            activity.viewModel,
                            SelectorValueInvoker(
                                entry,
                                groupLayout,
                                propertyGroup,
                                activity
                            )
                        )
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        inflater.findViewById<Spinner>(R.id.view_property_combobox).adapter = adapter
                        // Unlike the other registrations, this one passes the current entry.value,
                        // or "" when null, as its fourth argument.
                        activity.textElements.add(
                            PropertyTextElement(
                                entry.listValues,
                                adapter,
                                "DropDownAdapterMultiSelection",
                                entry.value ?: ""
                            )
                        )
                        activity.textElements.add(
                            PropertyTextElement(
                                entry.name,
                                inflater.findViewById<TextView>(R.id.view_property_combobox_title),
                            "TextView",
                            ""
                        ))
                        if (activity.viewModel.messageFormat.value?.locked == true) {
                            inflater.findViewById<Spinner>(R.id.view_property_combobox).isEnabled = false
                        }
                        groupLayout.addView(inflater)
                    }

                    SOSMessageFormatType.Text -> {
                        val inflater = LayoutInflater.from(activity).inflate(R.layout.sos_view_property_text, groupLayout, false) as LinearLayout
                        // Text rows track errors, so they register a PropertyGroupItem like the
                        // date/time rows do.
                        val groupItem = PropertyGroupItem(false)
                        propertyGroup.items.add(groupItem)

                        activity.textElements.add(
                            PropertyTextElement(
                                entry.name,
                                inflater.findViewById<TextInputLayout>(R.id.sos_view_text_property_layout),
                            "TextInputLayout",
                            ""
                            )
                        )
                        // The stored text is set before the watcher is attached, so filling the
                        // field does not pass through TextPropertyWatcher.
                        inflater.findViewById<EditText>(R.id.sos_view_text_property_value).setText(entry.value)
                        // The underline selector drawable is assigned in code, replacing whatever
                        // background the layout gives the field.
                        inflater.findViewById<EditText>(R.id.sos_view_text_property_value).background =
                            activity.getDrawable(R.drawable.edittext_underline_selector)
                        // TextPropertyWatcher receives the row and group item, so later edits go
                        // through it rather than through this observer.
                        inflater.findViewById<EditText>(R.id.sos_view_text_property_value).addTextChangedListener(
                            TextPropertyWatcher(entry, inflater, groupItem, groupLayout, propertyGroup, activity)
                        )
                        // The error state is derived from entry.value, not from the field's text,
                        // with the same required-and-empty rule as the date/time rows.
                        inflater.findViewById<View>(R.id.sos_view_text_property_error).visibility =
                            (if (entry.isRequired && entry.value.isNullOrEmpty()) View.VISIBLE else View.GONE)
                        groupItem.hasError = entry.isRequired && entry.value.isNullOrEmpty()
                        propertyGroup.view.findViewById<View>(R.id.group_error).visibility =
                            if (propertyGroup.items.any { it.hasError }) View.VISIBLE else View.GONE

                        if (activity.viewModel.messageFormat.value?.locked == true) {
                            inflater.findViewById<EditText>(R.id.sos_view_text_property_value).isEnabled =
                                false
                        }
                        groupLayout.addView(inflater)
                    }

                    else -> {

                    }
                }
            }
        }

        // Map the device language to one of the available text translations
        when (Locale.getDefault().isO3Language) {
            "ger" -> activity.updateTextElements("de")
            "deu" -> activity.updateTextElements("de")
            "fre" -> activity.updateTextElements("fr")
            "fra" -> activity.updateTextElements("fr")
            "ita" -> activity.updateTextElements("it")
            else -> activity.updateTextElements("en")
        }

        // Once every group is built, a locked format hides the create button and the send
        // container. The attachment add button is made INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        if (activity.viewModel.messageFormat.value?.locked == true) {
            activity.findViewById<MaterialButton>(R.id.sos_message_create).visibility = View.GONE
            activity.findViewById<RelativeLayout>(R.id.sos_message_send_container).visibility = View.GONE
            activity.findViewById<MaterialButton>(R.id.sos_message_details_attachments_add).visibility = View.INVISIBLE
            // The attachments card stays visible while the locked format has attachments, so they
            // can still be seen; it is removed only when the list is null or empty.
            if (activity.viewModel.messageFormat.value?.attachments.isNullOrEmpty()) {
                activity.findViewById<CardView>(R.id.sos_message_details_attachments_layout).visibility = View.GONE
            }
        }
    }
}
