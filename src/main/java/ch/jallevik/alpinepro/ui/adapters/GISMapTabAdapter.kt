/*
 * Supplies the tabs of the map layer pager from two flags, which are read on every call. There is
 * one tab per flag that is set. Position 0 is the data layers tab when hasDataLayer is set, and
 * otherwise the base layers tab; any other position is the base layers tab.
 */
package ch.jallevik.alpinepro.ui.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ch.jallevik.alpinepro.ui.fragments.GISMapBaseLayersFragment
import ch.jallevik.alpinepro.ui.fragments.GISMapDataLayersFragment

class GISMapTabAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    var hasDataLayer = false
    var hasGISLayer = false

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> if (hasDataLayer) GISMapDataLayersFragment.newInstance() else GISMapBaseLayersFragment.newInstance()
            else -> GISMapBaseLayersFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        // Example: both flags true gives 2 tabs, "Data" then "GIS"; only hasGISLayer gives 1 tab,
        // "GIS".
        return (if (hasGISLayer) 1 else 0) + (if (hasDataLayer) 1 else 0)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> if (hasDataLayer) "Data" else "GIS"
            else -> "GIS"
        }
    }
}
