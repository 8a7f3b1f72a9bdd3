// Stand-in for the accessors that the removed Kotlin Android Extensions compiler plugin
// (kotlinx.android.synthetic) generated for layout activity_sos_timeline: each view id of the
// layout as a property of the Activity that looks the view up by its id.
package kotlinx.android.synthetic.main.activity_sos_timeline

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import ch.jallevik.alpinepro.R

val Activity.task_details_toolbar: Toolbar get() = findViewById(R.id.task_details_toolbar)
val Activity.sos_timeline_recycler_viewer: RecyclerView get() = findViewById(R.id.sos_timeline_recycler_viewer)
val Activity.sos_timeline_manually_sync_container: View get() = findViewById(R.id.sos_timeline_manually_sync_container)
val Activity.sos_timeline_manually_sync: View get() = findViewById(R.id.sos_timeline_manually_sync)
val Activity.sos_timeline_manually_sync_in_progress_container: View get() = findViewById(R.id.sos_timeline_manually_sync_in_progress_container)
val Activity.sos_timeline_loading_data_container: View get() = findViewById(R.id.sos_timeline_loading_data_container)
