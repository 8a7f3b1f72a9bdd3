package ch.jallevik.alpinepro.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import ch.jallevik.alpinepro.viewmodels.SOSViewModel

/**
 * Spinner adapter of a multi-selection entry in the SOS message form. The dropdown lists every item
 * with a check box (resource: a layout whose root is a CheckBox), the closed spinner shows the
 * checked items. Each change hands the checked items' texts, joined by ", ", to onSelectionChanged.
 * Labels are translated into the language set last; the texts handed on stay untranslated.
 */
class ViewPropertyMultiSelectionDropdownAdapter(
    context: Context,
    private val resource: Int,
    private val items: MutableList<MultiSelectionItem>,
    private val viewModel: SOSViewModel,
    private val onSelectionChanged: (String) -> Unit
) : ArrayAdapter<ViewPropertyMultiSelectionDropdownAdapter.MultiSelectionItem>(context, resource, items) {

    class MultiSelectionItem(val text: String, var isSelected: Boolean)

    private var language: String? = null

    fun setLanguage(language: String) {
        this.language = language
        notifyDataSetChanged()
    }

    private fun label(item: MultiSelectionItem): String =
        language?.let { viewModel.getTranslatedText(item.text, it) } ?: item.text

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_spinner_item, parent, false)) as TextView
        view.text = items.filter { it.isSelected }.joinToString(", ") { label(it) }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        val checkBox = LayoutInflater.from(context).inflate(resource, parent, false) as CheckBox
        checkBox.text = label(item)
        checkBox.isChecked = item.isSelected
        // The check box takes the tap, so the dropdown stays open for further choices.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            item.isSelected = isChecked
            onSelectionChanged(items.filter { it.isSelected }.joinToString(", ") { it.text })
            notifyDataSetChanged()
        }
        return checkBox
    }
}
