/*
 * Shows each group from viewModel.capabilities as a tile with its title, an icon picked by group
 * type, and a background tint that marks the selected group. Tapping a tile stores the group in
 * viewModel.selectedGroup and sets viewModel.shouldUpdateAttributes, leaving the reaction to
 * whatever observes those values. The tint is read from selectedGroup only at bind time, so a tile
 * changes colour only when it is bound again.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.CollectorGroup
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

class CMPredefinedAttributesGroupsAdapter(val viewModel: CMapViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create views
        val linearLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_item_cm_attributes_group, parent, false) as LinearLayout

        // Return ViewHolder
        return ViewHolder(linearLayout, viewModel)
    }

    /**
     * The group comes from viewModel.capabilities.groups at this position; if capabilities or the
     * group list is null, null is passed and bindViews returns without touching the view.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindViews(viewModel.capabilities?.groups?.get(position))
    }

    /**
     * With no capabilities or no group list, the list shows zero items.
     */
    override fun getItemCount(): Int = viewModel.capabilities?.groups?.size ?: 0

    /**
     * Keeps the view model so the click listener can write the selection back.
     */
    class ViewHolder(private val parent: LinearLayout, private val viewModel: CMapViewModel) : RecyclerView.ViewHolder(parent) {
        /**
         * A group equal to selectedGroup.value, compared with equals, is tinted colorAccent; every
         * other group is tinted colorTextDetails.
         */
        fun bindViews(group: CollectorGroup?) {
            // Return if group was not found
            group ?: return

            // Apply group title
            parent.findViewById<TextView>(R.id.cm_attribute_group_title).text = group.title

            // Set color tint
            ImageViewCompat.setImageTintList(
                    parent.findViewById(R.id.cm_attribute_group_background),
                    ColorStateList.valueOf(
                            ContextCompat.getColor(
                                    parent.context,
                                    if (group == viewModel.selectedGroup.value) R.color.colorAccent else R.color.colorTextDetails
                            )
                    )
            )

            // Apply icon
            when (group.type) {
                // Only the types 100 to 1000 in steps of 100 set an icon; for any other type the
                // icon view is left as it was, which for a recycled holder is the icon of the
                // group it showed before.
                100 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_100)
                200 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_200)
                300 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_300)
                400 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_400)
                500 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_500)
                600 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_600)
                700 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_700)
                800 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_800)
                900 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_900)
                1000 -> parent.findViewById<ImageView>(R.id.cm_attribute_group_icon).setImageResource(R.drawable.ic_cm_attribute_group_1000)
            }

            // Apply listener
            parent.setOnClickListener {
                // The group is written before the flag, so an observer of shouldUpdateAttributes
                // already sees the new group; tapping the selected group writes both values again.
                viewModel.selectedGroup.value = group
                viewModel.shouldUpdateAttributes.value = true
            }
        }
    }
}
