/*
 * Supplies the three pages of the media picker to a ViewPager. Position 0 is the gallery, 1 is
 * photo and any other position is audio, and getItem and getPageTitle follow that same mapping.
 * FragmentStatePagerAdapter calls getItem whenever a page needs a fragment, so each call builds a
 * new one through newInstance.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import ch.jallevik.alpinepro.ui.fragments.MediaPickerAudioFragment
import ch.jallevik.alpinepro.ui.fragments.MediaPickerGalleryFragment
import ch.jallevik.alpinepro.ui.fragments.MediaPickerPhotoFragment

class MediaPickerTabAdapter(fm: FragmentManager, val parentActivity: Activity) :
    FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> MediaPickerGalleryFragment.newInstance()
            1 -> MediaPickerPhotoFragment.newInstance()
            else -> MediaPickerAudioFragment.newInstance()
        }
    }

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> "Gallery"
        1 -> "Photo"
        else -> "Audio"
    }

    /**
     * With three pages, positions run from 0 to 2, so the else branches above only ever serve
     * position 2.
     */
    override fun getCount(): Int = 3
}
