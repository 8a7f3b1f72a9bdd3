package ch.jallevik.alpinepro.ui.fragments

import androidx.fragment.app.Fragment
import ch.jallevik.alpinepro.models.LayerGroup
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel

/**
 * "Data" tab of the map's layers panel: the same list as the GIS tab, for the data layers.
 */
class GISMapDataLayersFragment : GISMapBaseLayersFragment() {
    companion object {
        fun newInstance(): Fragment = GISMapDataLayersFragment()
    }

    override fun layerGroups(viewModel: GISMapViewModel): List<LayerGroup>? = viewModel.capabilities?.dataLayers
}
