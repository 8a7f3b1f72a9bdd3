/*
 * Shows the stored SOS events as a list of operations in a RecyclerView. Each reload reads all
 * events from the database on a background coroutine, groups them into operations that each close
 * at an EndPatrol, attaches message events to the operation holding their emergency, reverses the
 * list and hands it to the adapter on the UI thread. A reload runs on resume, on a local
 * timeline-changed broadcast, after clearing the timeline and after a manual sync. The manual sync
 * button shows only while some operation is not fully synchronized.
 */
package ch.jallevik.alpinepro.ui.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSSyncState
import ch.jallevik.alpinepro.models.database.SOSDatabase
import ch.jallevik.alpinepro.ui.adapters.SosTimelineRecyclerViewer
import ch.jallevik.alpinepro.utils.SOSEventsHelper
import kotlinx.android.synthetic.main.activity_sos_timeline.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SOSTimelineActivity : AppCompatActivity() {

    /**
     * One row entry: the stored event data with its decoded type and its guid, which message
     * events are matched against.
     */
    class TimelineEvent(
        val event: SOSEvent,
        val type: SOSEventType,
        val guid: String
    )
    /**
     * The events from one start up to its EndPatrol, plus attached messages; isSynced is false if
     * any record read within that stretch was not Synchronized.
     */
    class TimelineOperation(
        val event: ArrayList<TimelineEvent>,
        val isSynced: Boolean

    )

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed;
     * the reload in onResume makes up for them.
     */
    private val broadCastReceiver:BroadcastReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action){
                BROADCAST_DEFAULT_TIMELINE_CHANGES -> getTimeLineData()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sos_timeline)
        setSupportActionBar(task_details_toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setListeners()
        setLayout()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sos_timeline_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.sos_timeline_clear -> {
                // The completion callback is wrapped in runOnUiThread because getTimeLineData
                // changes view visibility.
                SOSEventsHelper.clearTimeline {this.runOnUiThread {  getTimeLineData()  }  }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Reloads before registering, so changes made while paused still appear.
        getTimeLineData()
        LocalBroadcastManager.getInstance(this).registerReceiver((broadCastReceiver), IntentFilter(
            BROADCAST_DEFAULT_TIMELINE_CHANGES))
    }

    private fun setLayout(){
        val linearLayoutManager = LinearLayoutManager(this)
        val adapter = SosTimelineRecyclerViewer()
        sos_timeline_recycler_viewer.setHasFixedSize(true)
        sos_timeline_recycler_viewer.layoutManager = linearLayoutManager
        sos_timeline_recycler_viewer.adapter = adapter

    }

    /**
     * Called from the background coroutine, hence the switch to the UI thread before touching
     * views.
     */
    private fun refreshLayout(timelineData: ArrayList<TimelineOperation> ) {

        this@SOSTimelineActivity.runOnUiThread {

            // An empty list leaves allSynced true, so the sync controls stay hidden; one unsynced
            // operation among several is enough to show them.
            var allSynced = true
            for(operation in timelineData){
                if(!operation.isSynced){
                    allSynced = false
                }
            }

            sos_timeline_manually_sync_container.visibility = if(allSynced) View.GONE else View.VISIBLE
            sos_timeline_manually_sync.visibility = if(allSynced) View.GONE else View.VISIBLE
            // Always hidden here, which ends the in-progress state that the sync button sets.
            sos_timeline_manually_sync_in_progress_container.visibility = View.GONE

            sos_timeline_loading_data_container.visibility = View.GONE
            sos_timeline_recycler_viewer.visibility = View.VISIBLE
            (sos_timeline_recycler_viewer.adapter as SosTimelineRecyclerViewer).updateData(timelineData)
            (sos_timeline_recycler_viewer.adapter as SosTimelineRecyclerViewer).notifyDataSetChanged()
        }
    }


    internal fun getTimeLineData(){
        val data = SOSDatabase.getInstance(this)
        // If no database instance is returned, allData is null and the reload ends with an empty
        // list.
        val timelineDataDao = data?.sosEventsDataDao()


        // Shows the loading state until refreshLayout swaps the list back in.
        sos_timeline_loading_data_container.visibility = View.VISIBLE
        sos_timeline_recycler_viewer.visibility = View.GONE
        sos_timeline_manually_sync_container.visibility = View.GONE



        GlobalScope.launch {

            val allData = timelineDataDao?.getAll()
            val timelineData = ArrayList<TimelineOperation>()
            var allSynced = true
            var tempOperations = ArrayList<TimelineEvent>()

            allData?.forEach {
                // Checked for every record before the type switch, so messages and other types
                // count toward the operation in whose stretch they are stored, not the one they
                // are attached to. For example, StartPatrol synced, Message unsynced, EndPatrol
                // synced gives an operation with isSynced false.
                allSynced = allSynced && it.syncState == SOSSyncState.Synchronized.value
                when(it.type){
                    SOSEventType.StartPatrol.value -> {
                        tempOperations.add(
                            TimelineEvent(
                                it.eventData!!,
                                SOSEventType.fromInt(it.type)!!,
                                it.guid
                            )
                        )
                    }
                    SOSEventType.StartEmergency.value, SOSEventType.EndEmergency.value -> {
                        tempOperations.add(
                            TimelineEvent(
                                it.eventData!!,
                                SOSEventType.fromInt(it.type)!!,
                                it.guid
                            )
                        )
                    }
                    // EndPatrol closes the current group. For example, StartPatrol,
                    // StartEmergency, EndEmergency, EndPatrol, StartPatrol yields two operations,
                    // with four events and one event.
                    SOSEventType.EndPatrol.value -> {
                        tempOperations.add(
                            TimelineEvent(
                                it.eventData!!,
                                SOSEventType.fromInt(it.type)!!,
                                it.guid
                            )
                        )
                        timelineData.add(TimelineOperation(tempOperations, allSynced))
                        // Resets the flag so each operation's sync state covers only its own
                        // stretch.
                        allSynced = true
                        tempOperations = ArrayList()
                    }
                    else -> {}
                }
            }
            // Keeps a trailing operation that has not reached an EndPatrol yet.
            if(tempOperations.size > 0){
                timelineData.add(TimelineOperation(tempOperations, allSynced))
            }

            // Add message events
            allData?.forEach {

                // Handled in a second pass so that every operation already exists when a message
                // looks for its emergency; a message with no matching guid is not shown.
                if(it.type == SOSEventType.Message.value){
                    // Find the belonging operation to append the message to!
                    for( operation in timelineData){
                        for( emergencyEvent in operation.event){
                            if(it.eventData?.message?.emergencyGuid == emergencyEvent.guid){
                                operation.event.add(
                                    TimelineEvent(
                                        it.eventData!!,
                                        SOSEventType.fromInt(it.type)!!,
                                        it.guid
                                )
                                )
                                // Leaves the inner loop right after adding to operation.event.
                                // Continuing to iterate that same list after the add would fail.
                                break
                            }
                        }
                    }
                }
            }

            // Reverse the order of operations
            timelineData.reverse()


            // After the reverse, the newest operation comes first.
            refreshLayout(timelineData)

        }
    }


    private fun setListeners(){
        sos_timeline_manually_sync.setOnClickListener {
            sos_timeline_manually_sync.visibility = View.GONE
            // Swaps the button for the progress indicator until a result callback triggers a
            // reload.
            sos_timeline_manually_sync_in_progress_container.visibility = View.VISIBLE
            // Each result reloads the timeline, which hides the progress again; not every result
            // (a refused message, nothing to send) broadcasts a change.
            SOSEventsHelper.synchronize(this, { runOnUiThread { getTimeLineData() } }, { _, _ ->   }, { runOnUiThread { getTimeLineData() } })
        }
    }

    /**
     * Navigates up to the declared parent, clearing the activities above it. It does nothing if no
     * parent is declared.
     */
    private fun closeActivity(){
        val upIntent: Intent? = NavUtils.getParentActivityIntent(this)
        if (upIntent != null) {
            upIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            NavUtils.navigateUpTo(this, upIntent)
        }
    }

    companion object {
        /**
         * The action that senders must use for this screen to reload.
         */
        const val BROADCAST_DEFAULT_TIMELINE_CHANGES = "SOS_Timeline_changed"
    }

}
