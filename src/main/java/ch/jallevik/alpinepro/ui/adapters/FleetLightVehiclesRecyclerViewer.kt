package ch.jallevik.alpinepro.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.viewmodels.FleetLightViewModel

/**
 * Rows are read from viewModel.vehicles at bind time, and the checked row is the one whose id
 * matches selectedVehicleId.
 */
class FleetLightVehiclesRecyclerViewer(private val viewModel: FleetLightViewModel) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_fleet_light_vehicle, parent, false) as LinearLayout
        return ViewHolder(itemView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // A null vehicle list leaves the row unbound; only the null list is guarded here, not the
        // position.
        val vehicle = viewModel.vehicles.value?.get(position) ?: return
        val itemViewHolder = viewHolder as ViewHolder
        itemViewHolder.bindViews(vehicle.label)

        // Unassign the listener so that the default view initialization
        // does not send false user interaction
        viewHolder.itemView.findViewById<CheckBox>(R.id.fleet_driver_toggle_selected).setOnCheckedChangeListener(null)

        // If the selected vehicle id is equal to the current vehicle id then
        // select that checkbox
        viewHolder.itemView.findViewById<CheckBox>(R.id.fleet_driver_toggle_selected).isChecked = vehicle.id == viewModel.selectedVehicleId.value

        // Assign the new listener to be executed on selection change
        viewHolder.itemView.findViewById<CheckBox>(R.id.fleet_driver_toggle_selected).setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                // The vehicle is looked up again by the captured position when the box is checked,
                // falling back to id 0L and an empty label if the list is null. Unchecking a box
                // never changes the selection.
                viewModel.selectedVehicleId.value = viewModel.vehicles.value?.get(position)?.id ?: 0L
                viewModel.selectedVehicleLabel.value =
                    viewModel.vehicles.value?.get(position)?.label ?: ""
                viewModel.updatingSelectedVehicle.value = false
            }
        }
    }

    // Return the size of your data set (invoked by the layout manager)
    override fun getItemCount() = viewModel.vehicles.value?.size ?: 0

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(private val parent: LinearLayout) : RecyclerView.ViewHolder(parent) {
        fun bindViews(label: String) {
            val title: TextView = parent.findViewById(R.id.recyclerview_fleet_light_vehicle_label)
            title.text = label
        }
    }

}
