/*
 * Expands or collapses one group card when it is tapped, switching the content container and its
 * separator together, rotating the expand arrow, and then hiding the soft keyboard.
 */
package ch.jallevik.alpinepro.ui.activities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import ch.jallevik.alpinepro.R

class GroupToggleClickListener(
    var groupParentCard: CardView,
    var owner: SOSMessageActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only GONE counts as collapsed, so a container in any other state, INVISIBLE included, is
        // collapsed by this tap.
        if (groupParentCard.findViewById<LinearLayout>(R.id.group_container).visibility == View.GONE) {
            groupParentCard.findViewById<LinearLayout>(R.id.group_container).visibility = View.VISIBLE
            groupParentCard.findViewById<View>(R.id.group_container_separator).visibility = View.VISIBLE
            // Rotation targets are absolute, so repeated taps swing the arrow between 0 and 180
            // degrees instead of adding up.
            groupParentCard.findViewById<ImageView>(R.id.group_title_expand).animate().rotation(180f).start()
        } else {
            groupParentCard.findViewById<LinearLayout>(R.id.group_container).visibility = View.GONE
            groupParentCard.findViewById<View>(R.id.group_container_separator).visibility = View.GONE
            groupParentCard.findViewById<ImageView>(R.id.group_title_expand).animate().rotation(0f).start()
        }

        val imm = owner.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // v must not be null here, because its window token tells the input manager which keyboard
        // to close.
        imm.hideSoftInputFromWindow(v!!.windowToken, 0)
    }
}
