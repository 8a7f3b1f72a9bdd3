/*
 * Records a patrol with two positions and one emergency through the SOS helper. It checks the
 * tracking state after each step, then the stored rows' order, guids and sync state. A second test
 * writes the stored guids directly and reads the state they give. No backend rule is used, so
 * nothing is synced.
 */
package ch.jallevik.alpinepro.utils

import android.location.Location

import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.database.SOSDBEvent
import ch.jallevik.alpinepro.models.database.SOSDatabase

import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SOSEventsHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * All positions share one fixed time; only the coordinates differ.
     */
    private fun location(latitude: Double, longitude: Double) = Location("gps").apply {
        this.latitude = latitude
        this.longitude = longitude
        time = 1_600_000_000_000
    }

    @Test
    fun patrolWithAnEmergencyIsRecordedInOrder() {
        SOSDatabase.destroyInstance()
        SOSEventsHelper.initializeDB(context)
        // The state is read before any event, on a freshly built database.
        assertEquals(SOSEventsHelper.TrackingStateNone, SOSEventsHelper.getTrackingState(context))

        await { SOSEventsHelper.startPatrolEvent(context, it) }
        assertEquals(SOSEventsHelper.TrackingStatePatrolling, SOSEventsHelper.getTrackingState(context))
        await { SOSEventsHelper.addLocation(context, location(46.25, 9.34), it) }
        await { SOSEventsHelper.addLocation(context, location(46.26, 9.35), it) }

        await { SOSEventsHelper.startEmergencyEvent(context, it) }
        assertEquals(SOSEventsHelper.TrackingStateEmergency, SOSEventsHelper.getTrackingState(context))
        await { SOSEventsHelper.endEmergencyEvent(context, it) }
        assertEquals(SOSEventsHelper.TrackingStatePatrolling, SOSEventsHelper.getTrackingState(context))

        await { SOSEventsHelper.endPatrolEvent(context, it) }
        assertEquals(SOSEventsHelper.TrackingStateNone, SOSEventsHelper.getTrackingState(context))

        // Room refuses the main thread, which runs the test.
        var rows: List<SOSDBEvent> = emptyList()
        thread { rows = SOSEventsHelper.getAllSOSEvents()!! }.join()

        assertEquals(
            listOf(SOSEventType.StartPatrol, SOSEventType.Patrol, SOSEventType.Patrol,
                SOSEventType.StartEmergency, SOSEventType.EndEmergency, SOSEventType.EndPatrol).map { it.value },
            rows.map { it.type })
        // rows[0] is StartPatrol and rows[3] is StartEmergency, so these are the guids that the
        // two start events created.
        val patrolGuid = rows[0].guid
        val emergencyGuid = rows[3].guid
        assertNotEquals("", patrolGuid)
        assertNotEquals("", emergencyGuid)
        assertNotEquals(patrolGuid, emergencyGuid)
        assertEquals(listOf(patrolGuid, "", "", emergencyGuid, emergencyGuid, patrolGuid), rows.map { it.guid })
        // rows[2] is the second position, 46.26.
        assertEquals(46.26, rows[2].eventData?.location?.latitude)
        // Nothing has been sent, so every row is still at state 0.
        assertEquals(List(6) { 0 }, rows.map { it.syncState })
    }

    /** The state comes from the stored guids alone: an emergency counts only within a patrol. */
    @Test
    fun anEmergencyWithoutAPatrolIsNoTracking() {
        SOSEventsHelper.setEmergencyGuid(context, "e")
        assertEquals(SOSEventsHelper.TrackingStateNone, SOSEventsHelper.getTrackingState(context))
        SOSEventsHelper.setPatrolGuid(context, "p")
        // With both guids stored the state is Emergency rather than Patrolling, so the emergency
        // guid decides within a patrol.
        assertEquals(SOSEventsHelper.TrackingStateEmergency, SOSEventsHelper.getTrackingState(context))
    }
}
