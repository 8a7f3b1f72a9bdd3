package ch.jallevik.alpinepro.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.LayerGroup
import ch.jallevik.alpinepro.ui.adapters.GISMapLayersRecyclerViewAdapter
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel

/**
 * "GIS" tab of the map's layers panel: lists the GIS layers of the loaded capabilities. The rows
 * change the view model's own Layer objects, which the activity sends to the map when the panel
 * closes and stores on stop.
 */
open class GISMapBaseLayersFragment : Fragment() {
    companion object {
        fun newInstance(): Fragment = GISMapBaseLayersFragment()
    }

    protected open fun layerGroups(viewModel: GISMapViewModel): List<LayerGroup>? = viewModel.capabilities?.gisLayers

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gis_map_layers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProviders.of(requireActivity()).get(GISMapViewModel::class.java)
        view.findViewById<RecyclerView>(R.id.gis_map_layers_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = GISMapLayersRecyclerViewAdapter(layerGroups(viewModel))
        }
    }
}
