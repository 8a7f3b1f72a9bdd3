package ch.jallevik.alpinepro.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.CollectorAttribute
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

/**
 * Lists the attributes of the selected group. At most one row is expanded at a time, and that row
 * is the one stored in selectedItemPosition.
 */
class CMPredefinedAttributesAdapter(val viewModel: CMapViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Adapter position of the expanded row, or null when every row is collapsed.
     */
    var selectedItemPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create views
        val linearLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_item_cmap_attribute, parent, false) as LinearLayout

        // Return ViewHolder
        return ViewHolder(linearLayout, viewModel)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindViews(position, viewModel.selectedGroup.value?.attributes?.get(position), this)
    }

    /**
     * Zero when no group is selected or the group has no attributes.
     */
    override fun getItemCount(): Int = viewModel.selectedGroup.value?.attributes?.size ?: 0

    class ViewHolder(private val parent: LinearLayout, private val viewModel: CMapViewModel) : RecyclerView.ViewHolder(parent) {
        /**
         * The checkbox, the properties list and the select button all depend on the same test:
         * whether this position is the expanded one.
         */
        fun bindViews(position: Int, attribute: CollectorAttribute?, adapter: CMPredefinedAttributesAdapter) {
            // Return if attribute was not found
            attribute ?: return

            // Apply attribute title
            parent.findViewById<TextView>(R.id.cm_attribute_title).text = attribute.title

            // Clear properties layout
            parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list).removeAllViews()

            // Set properties collapsed
            parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list).visibility =
                    if (adapter.selectedItemPosition != null && adapter.selectedItemPosition == position) View.VISIBLE else View.GONE

            // Set checkbox
            parent.findViewById<CheckBox>(R.id.cm_attribute_selected).isChecked =
                    adapter.selectedItemPosition != null && adapter.selectedItemPosition == position

            // Properties select button
            parent.findViewById<MaterialButton>(R.id.cm_attribute_properties_select).visibility =
                    if (adapter.selectedItemPosition != null && adapter.selectedItemPosition == position) View.VISIBLE else View.GONE

            // Rebuild properties layout
            if (adapter.selectedItemPosition != null && adapter.selectedItemPosition == position) {
                // The old property views were removed above, so a recycled holder never shows
                // another row's properties twice. Only the expanded row builds property views.
                for (property in attribute.properties) {
                    // A property whose type is neither "text" nor "list" gets an empty view, so
                    // the children stay in property order.
                    val propertyView: View? = when (property.type) {
                        "text" -> {
                            // Create new text input
                            val createdView = LayoutInflater.from(parent.context)
                                    .inflate(R.layout.view_property_text, parent, false) as TextInputLayout

                            // Set hint and value of property
                            createdView.hint = property.title
                            createdView.findViewById<EditText>(R.id.cm_property_text).setText(property.value)

                            // Return View
                            createdView
                        }

                        "list" -> {
                            // Create view
                            val createdView = LayoutInflater.from(parent.context)
                                    .inflate(R.layout.view_property_list, parent, false) as LinearLayout

                            // Set title of property
                            createdView.findViewById<TextView>(R.id.cm_property_list_title).text = property.title

                            // Split value string
                            val listValues = property.value.split(",").toTypedArray()

                            // Initialize array adapter
                            val arrayAdapter = ArrayAdapter(parent.context, R.layout.view_property_list_spinner_item, listValues)
                            // The spinner entries come from the comma-split value. For example,
                            // "red,green" becomes "red" and "green", and an empty value gives one
                            // empty entry.
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                            // Insert adapter
                            createdView.findViewById<Spinner>(R.id.cm_property_list_value).adapter = arrayAdapter

                            // Return view
                            createdView
                        }

                        else -> View(parent.context)
                    }

                    // Add property view if found
                    if (propertyView != null) {
                        // Children are added in property order, because the select button reads
                        // child idx as property idx.
                        parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list).addView(propertyView)
                    }
                }
            }

            // Apply attribute section
            parent.findViewById<TextView>(R.id.cm_attribute_section).text = attribute.section

            // Layout click listener
            parent.findViewById<LinearLayout>(R.id.cm_attribute_title_layout).setOnClickListener {
                // Keep track of last selected position
                val lastSelectedPosition = adapter.selectedItemPosition

                // Apply new value as selected (if it was not selected yet)
                adapter.selectedItemPosition = if (adapter.selectedItemPosition != null && adapter.selectedItemPosition == position) {
                    // Clicking the expanded row collapses it.
                    null
                } else {
                    // Clicking any other row expands it instead.
                    position
                }

                // Update adapter selection
                if (lastSelectedPosition != null) adapter.notifyItemChanged(lastSelectedPosition)
                // Both rows are rebound so the old one collapses and the new one expands. When a
                // row is collapsed, lastSelectedPosition is that row and the new selection is
                // null, so it is rebound once.
                if (adapter.selectedItemPosition != null) adapter.notifyItemChanged(adapter.selectedItemPosition!!)
            }

            // Apply listener to select button
            parent.findViewById<MaterialButton>(R.id.cm_attribute_properties_select).setOnClickListener {
                // Build value string
                var valueString = "{\"properties\": ["

                // Add values
                for (idx in 0 until attribute.properties.size) {
                    // We start with a fresh value and then we add a comma if a property was written before
                    var newPropertyValue = ""
                    // This gives a comma between entries but none before the first.
                    val propertySeparator = if (valueString.endsWith("[")) "" else ", "

                    // Create new property value
                    when (parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list).getChildAt(idx)?.tag) {
                        // Text
                        "view_property_text" -> {
                            // The child at idx is read against attribute.properties[idx], so both
                            // lists must line up index for index.
                            val title = attribute.properties[idx].title
                            val key = attribute.properties[idx].key
                            val propertyValue = parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list)
                                    .getChildAt(idx)?.findViewById<EditText>(R.id.cm_property_text)
                            // For example, one text property gives {"title":"Name", "key":"n",
                            // "value":"abc"}; title, key and value are written as JSON strings, so
                            // a quote in them is escaped. If the child has no EditText, the value
                            // is the text null.
                            newPropertyValue = propertySeparator + "{\"title\":" + JSONObject.quote(title) + ", \"key\":" + JSONObject.quote(key) + ", \"value\":" + JSONObject.quote(propertyValue?.text.toString()) + "}"
                        }

                        // List
                        "view_property_list" -> {
                            val title = attribute.properties[idx].title
                            val key = attribute.properties[idx].key
                            val propertyValue = parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list)
                                    .getChildAt(idx)?.findViewById<Spinner>(R.id.cm_property_list_value)
                            // The value is the spinner's current entry, that is, one of the
                            // comma-split strings.
                            newPropertyValue = propertySeparator + "{\"title\":" + JSONObject.quote(title) + ", \"key\":" + JSONObject.quote(key) + ", \"value\":" + JSONObject.quote(propertyValue?.selectedItem.toString()) + "}"
                        }
                    }

                    // Append new property value to string
                    valueString += newPropertyValue

                    // Hide keyboard if necessary
                    if (parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list).getChildAt(idx) != null) {
                        // Any child hides the keyboard, also one with a text field.
                        val inputManager = parent.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // The child's window token is used to dismiss the keyboard for the
                        // window.
                        inputManager.hideSoftInputFromWindow((parent.findViewById<LinearLayout>(R.id.cm_attribute_properties_list)
                                .getChildAt(idx) as View).windowToken, 0)
                    }
                }

                // Close value string
                valueString += "]}"

                // Set value in view model
                viewModel.selectedValue.value = valueString
                // The select button publishes the JSON string, the attribute it came from, and the
                // CREATING state.
                viewModel.selectedAttribute.value = attribute

                // Set interaction state
                viewModel.interactionState.value = CMapViewModel.InteractionState.CREATING
            }
        }
    }
}
