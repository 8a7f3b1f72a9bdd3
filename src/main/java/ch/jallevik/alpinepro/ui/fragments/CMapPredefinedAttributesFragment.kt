package ch.jallevik.alpinepro.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.adapters.CMPredefinedAttributesAdapter
import ch.jallevik.alpinepro.ui.adapters.CMPredefinedAttributesGroupsAdapter
import ch.jallevik.alpinepro.viewmodels.CMapViewModel

/**
 * Attributes tab of the collector map: the capability groups, and the attributes of the selected
 * group, from which a feature is created. Shares the activity's view model.
 */
class CMapPredefinedAttributesFragment : Fragment() {
    companion object {
        fun newInstance(): Fragment = CMapPredefinedAttributesFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cmap_predefined_attributes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProviders.of(requireActivity()).get(CMapViewModel::class.java)
        val groupsAdapter = CMPredefinedAttributesGroupsAdapter(viewModel)
        val attributesAdapter = CMPredefinedAttributesAdapter(viewModel)
        view.findViewById<RecyclerView>(R.id.cm_predefined_groups_recycler_view).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = groupsAdapter
        }
        view.findViewById<RecyclerView>(R.id.cm_predefined_attributes_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = attributesAdapter
        }

        // The groups arrive with the capabilities.
        viewModel.shouldUpdateCapabilities.observe(viewLifecycleOwner, Observer {
            groupsAdapter.notifyDataSetChanged()
        })
        // A group was picked: its mark moves and its attributes are listed, all collapsed.
        viewModel.shouldUpdateAttributes.observe(viewLifecycleOwner, Observer {
            attributesAdapter.selectedItemPosition = null
            groupsAdapter.notifyDataSetChanged()
            attributesAdapter.notifyDataSetChanged()
        })
    }
}
