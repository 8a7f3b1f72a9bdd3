/*
 * Supplies two pager tabs, titled collector_predefined at position 0 and collector_custom
 * otherwise; every position, the second included, gets a fresh CMapPredefinedAttributesFragment
 * from newInstance.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.ui.fragments.CMapPredefinedAttributesFragment

class CMapAttributesTabAdapter(fm: FragmentManager, val context: Context) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> CMapPredefinedAttributesFragment.newInstance()
            else -> CMapPredefinedAttributesFragment.newInstance()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.getString(R.string.collector_predefined)
            else -> context.getString(R.string.collector_custom)
        }
    }

    /**
     * The count is fixed at two, so only positions 0 and 1 are ever requested.
     */
    override fun getCount(): Int = 2
}
