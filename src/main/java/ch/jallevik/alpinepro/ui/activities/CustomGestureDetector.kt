package ch.jallevik.alpinepro.ui.activities

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Custom SimpleOnGestureListener to detect the user scrolling.
 */
class CustomGestureDetector(val activity: SOSMessageActivity): GestureDetector.SimpleOnGestureListener() {

    /**
     * Checks for user scrolling.
     *
     * @see android.view.GestureDetector.OnGestureListener.onScroll
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        // Notifies the activity on every scroll, then returns the default result, which
        // SimpleOnGestureListener leaves false.
        activity.onUserScroll()
        return super.onScroll(e1, e2, distanceX, distanceY)
    }
}
