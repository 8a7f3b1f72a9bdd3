/*
 * Checks the SOS helper's sync against BackendRule's server. One test merges a patrol's positions
 * and its end into one server patrol. Another checks the cut between rows read for a request and
 * rows stored later. Others cover a created message taking the server's id with its edit going to
 * that id, a refused sync retried in full, back-dated messages in an ended patrol, and how a
 * request is grouped from rows. setUp stores valid login details and rebuilds the SOS database, so
 * every test starts empty. The local synchronize wrapper runs one sync and checks the two results
 * it reports.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import android.location.Location
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.SOSEvent
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSLocation
import ch.jallevik.alpinepro.models.SOSMessageAttachment
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.models.SOSMessageFormatGroup
import ch.jallevik.alpinepro.models.SOSRequestData
import ch.jallevik.alpinepro.models.database.SOSDBEvent
import ch.jallevik.alpinepro.models.database.SOSDatabase
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SOSEventsHelperSyncTest {
    @get:Rule
    val backend = BackendRule()
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The helper's callbacks add to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private val results = Collections.synchronizedList(mutableListOf<Boolean>())

    @Before
    fun setUp() {
        HelperLogin.setDetails(context, EMAIL, PASSWORD, TENANT, null)
        SOSDatabase.destroyInstance()
        SOSEventsHelper.initializeDB(context)
    }

    /** Synchronizes and waits for the events' and the one message's (or no message's) result. */
    private fun synchronize(expected: Boolean = true, onMessageUpdate: (String, Long) -> Unit = { _, _ -> }) {
        // Cleared so that only this sync's results are compared.
        results.clear()
        // await(2) waits for two done calls, one from the events callback and one from the
        // messages callback. Tests with no message still expect both results, so the messages
        // callback reports even when there is nothing to send.
        await(2) { done ->
            SOSEventsHelper.synchronize(context, { results.add(it); done() }, onMessageUpdate, { results.add(it); done() })
        }
        assertEquals(listOf(expected, expected), results.toList())
    }

    /**
     * Each position gets its own time, so positions at nearby places stay distinct and in order.
     */
    private fun fix(latitude: Double, time: Long) = Location("gps").apply {
        this.latitude = latitude
        longitude = 11.39
        this.time = time
    }

    @Test
    fun patrolPositionsThenItsEndReachOnePatrol() {
        await { SOSEventsHelper.startPatrolEvent(context, it) }
        await { SOSEventsHelper.addLocation(context, fix(47.10, 1000), it) }
        await { SOSEventsHelper.addLocation(context, fix(47.11, 2000), it) }
        // First sync: the server holds one open patrol with two positions and no finish.
        synchronize()
        val open = backend.server.state.patrols.values.single()
        assertEquals(2, (open["positions"] as List<*>).size)
        assertNull(open["finish"])

        await { SOSEventsHelper.addLocation(context, fix(47.12, 3000), it) }
        await { SOSEventsHelper.endPatrolEvent(context, it) }
        synchronize()
        // The second sync lands in the same server patrol, matched by its guid, which now has a
        // finish and all three positions in order.
        val ended = backend.server.state.patrols.values.single()
        assertEquals(listOf(47.10, 47.11, 47.12), (ended["positions"] as List<*>).map { (it as Map<*, *>)["lat"] })
        assertNotNull(ended["finish"])
    }

    @Test
    fun aPositionStoredWhileARequestIsBuiltWaitsForTheNextRequest() {
        await { SOSEventsHelper.startPatrolEvent(context, it) }
        var read = listOf<SOSDBEvent>()
        var states: List<Int>? = null
        // Read off the main thread before the position is stored, so read holds only the start
        // row.
        thread { read = SOSEventsHelper.sosDatabase!!.getNotSyncedEvents() }.join()
        await { SOSEventsHelper.addLocation(context, fix(47.10, 1000), it) }
        // Building the request and reading the states both run on one worker thread. The start row
        // is marked 1, and the position stored later stays at 0.
        thread { SOSEventsHelper.getSyncRequestData(read); states = SOSEventsHelper.getAllSOSEvents()!!.map { it.syncState } }.join()
        assertEquals(listOf(1, 0), states)
    }

    @Test
    fun createdMessageIsReKeyedAndItsEditGoesToItsId() {
        val entry = SOSMessageFormatEntry(2, "Place", "Hut", true, 1, "", 200)
        val message = SOSMessageFormat(groups = listOf(SOSMessageFormatGroup(1, "Incident", listOf(entry))),
            attachments = mutableListOf(), location = null, locked = false)
        // Added with 0L in the time slot, where twoMessagesBackDatedIntoAnEndedPatrolAreSent
        // passes a row's timestamp.
        await { SOSEventsHelper.addMessage(context, message, LatLng(47.2, 11.4), 0L, false, it) }
        var serverId = 0L
        // onMessageUpdate hands back the id the server gave the new message.
        synchronize { _, id -> serverId = id }
        val stored = backend.server.state.messages.values.single()
        assertEquals(stored["Id"], serverId)
        var rows: List<*>? = null
        // The local message row is re-keyed: its guid is now the server id as text.
        thread { rows = SOSEventsHelper.getAllSOSEvents()?.filter { it.type == SOSEventType.Message.value }?.map { it.guid } }.join()
        assertEquals(listOf(serverId.toString()), rows)

        // The message screen adopts the server's Id as the message guid, as SendMessageClickListener does.
        message.guid = serverId.toString()
        // A changed value gives the edit a different description to look for.
        entry.value = "Summit"
        await { SOSEventsHelper.addMessage(context, message, LatLng(47.2, 11.4), 0L, false, it) }
        synchronize()
        // There is still one server message under the same id, so the edit updated it rather than
        // creating another.
        assertEquals(listOf(serverId), backend.server.state.messages.keys.toList())
        // stored is the map read after the first sync; the backend edits that map in place, so it
        // shows the new description.
        assertTrue((stored["Description"] as String).contains("Summit"))
    }

    @Test
    fun aFailedSendIsRetriedWithTheEmergencyPositionsAndAttachment() {
        await { SOSEventsHelper.startPatrolEvent(context, it) }
        await { SOSEventsHelper.addLocation(context, fix(47.10, 1000), it) }
        await { SOSEventsHelper.startEmergencyEvent(context, it) }
        await { SOSEventsHelper.addLocation(context, fix(47.11, 2000), it) }
        // A real two-byte file in filesDir, so the attachment path exists when the message is
        // sent.
        val photo = java.io.File(context.filesDir, "hut.jpg").apply { writeBytes(byteArrayOf(1, 2)) }
        val message = SOSMessageFormat(groups = listOf(), attachments = mutableListOf(SOSMessageAttachment(photo.path, false)), location = null, locked = false)
        await { SOSEventsHelper.addMessage(context, message, LatLng(47.2, 11.4), 0L, false, it) }
        await { SOSEventsHelper.endEmergencyEvent(context, it) }
        await { SOSEventsHelper.endPatrolEvent(context, it) }

        HelperLogin.setDetails(context, EMAIL, "wrong", TENANT, null)
        // With the wrong password both results are false, and no patrol or message reaches the
        // server.
        synchronize(false)
        assertTrue(backend.server.state.patrols.isEmpty() && backend.server.state.messages.isEmpty())

        HelperLogin.setDetails(context, EMAIL, PASSWORD, TENANT, null)
        synchronize()
        val patrol = backend.server.state.patrols.values.single()
        val emergency = (patrol["emergencies"] as Map<*, *>).values.single() as Map<*, *>
        assertTrue(listOf(patrol["start"], patrol["finish"], emergency["start"], emergency["finish"]).all { it != null })
        // The first position was taken during the patrol alone, the second during the emergency.
        assertEquals(listOf(false, true), (patrol["positions"] as List<*>).map { (it as Map<*, *>)["emergency"] })
        val sent = backend.server.state.messages.values.single()
        // The message is linked to the emergency, keeps its LatLng latitude of 47.2 and carries
        // the one photo as a file.
        assertEquals(listOf(emergency["guid"], 47.2, 1), listOf(sent["EmergencyGuid"], sent["Lat"], (sent["Files"] as List<*>).size))
    }

    /** Two messages back-dated into an ended patrol each get an emergency of their own, after the patrol's end. */
    @Test
    fun twoMessagesBackDatedIntoAnEndedPatrolAreSent() {
        await { SOSEventsHelper.startPatrolEvent(context, it) }
        // Keeps the patrol's start and end timestamps apart, so the two messages get different
        // times.
        Thread.sleep(5)
        await { SOSEventsHelper.endPatrolEvent(context, it) }
        var times: List<Long> = listOf()
        thread { times = SOSEventsHelper.getAllSOSEvents()!!.map { it.eventData!!.timestamp } }.join()
        // One message is back-dated to each of the patrol's two rows, its start and its end.
        times.forEach { time ->
            val message = SOSMessageFormat(groups = listOf(), attachments = mutableListOf(), location = null, locked = false)
            await { SOSEventsHelper.addMessage(context, message, LatLng(47.2, 11.4), time, false, it) }
        }
        // Waits for three completions instead of the wrapper's two, since two messages are
        // pending.
        await(3) { done -> SOSEventsHelper.synchronize(context, { done() }, { _, _ -> }, { done() }) }
        assertEquals(2, backend.server.state.messages.size)
        assertNotNull(backend.server.state.patrols.values.single()["finish"])
    }

    /** Each emergency of a patrol goes in its own part; a synced patrol is not sent again; messages go apart. */
    @Test
    fun theSyncRequestIsBuiltFromTheRowsInTheirOrder() {
        val message = SOSMessageFormat(groups = listOf(), attachments = mutableListOf(), location = null, locked = false)
        // Each row's timestamp is its type's value, and only Message rows carry the message;
        // position rows keep the default guid "".
        fun row(type: SOSEventType, guid: String = "", state: Int = 0, latitude: Double? = null) = SOSDBEvent(null, guid, type.value, state,
            SOSEvent(type.value.toLong(), latitude?.let { SOSLocation(it, 11.4, 0, null, null, null, null) }, message.takeIf { type == SOSEventType.Message }))
        // Patrol p is fully synced (state 2). Patrol q has a position, then emergency e1 with a
        // position and an end, message m, and emergency e2 with a position and no end.
        val rows = listOf(row(SOSEventType.StartPatrol, "p", 2), row(SOSEventType.Patrol, state = 2, latitude = 1.0), row(SOSEventType.EndPatrol, "p", 2),
            row(SOSEventType.StartPatrol, "q"), row(SOSEventType.Patrol, latitude = 2.0), row(SOSEventType.StartEmergency, "e1"), row(SOSEventType.Emergency, "e1", latitude = 3.0),
            row(SOSEventType.EndEmergency, "e1"), row(SOSEventType.Message, "m"), row(SOSEventType.StartEmergency, "e2"), row(SOSEventType.Emergency, "e2", latitude = 4.0))
        var request: SOSRequestData? = null
        thread { request = SOSEventsHelper.getSyncRequestData(rows) }.join()

        // p is left out as already synced; q is sent once per emergency, with e1 and then e2.
        assertEquals(listOf("q" to "e1", "q" to "e2"), request!!.events!!.map { it.patrolEvent!!.guid to it.emergencyEvent!!.guid })
        // The position taken before e1 goes into e1's part as a non-emergency position; e2's part
        // holds only its own position.
        assertEquals(listOf(listOf(2.0 to false, 3.0 to true), listOf(4.0 to true)), request!!.events!!.map { part -> part.locations.map { it.latitude to it.isEmergency } })
        // e1's end time is its EndEmergency row's timestamp, which the row builder set to that
        // type's value, 6. e2 has not ended, so its end is null.
        assertEquals(listOf(6L, null), request!!.events!!.map { it.emergencyEvent!!.endTimestamp })
        // The message goes into the request's message list, apart from the patrol parts.
        assertEquals(listOf(message), request!!.messages)
    }
}
