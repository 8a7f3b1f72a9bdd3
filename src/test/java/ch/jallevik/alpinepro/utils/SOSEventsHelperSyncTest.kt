package ch.jallevik.alpinepro.utils

import android.content.Context
import android.location.Location
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.SOSEventType
import ch.jallevik.alpinepro.models.SOSMessageFormat
import ch.jallevik.alpinepro.models.SOSMessageFormatEntry
import ch.jallevik.alpinepro.models.SOSMessageFormatGroup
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
    private val results = Collections.synchronizedList(mutableListOf<Boolean>())

    @Before
    fun setUp() {
        HelperLogin.setDetails(context, EMAIL, PASSWORD, TENANT, null)
        SOSDatabase.destroyInstance()
        SOSEventsHelper.initializeDB(context)
    }

    /** Synchronizes and waits for the events' and the one message's (or no message's) result. */
    private fun synchronize(onMessageUpdate: (String, Long) -> Unit = { _, _ -> }) {
        await(2) { done ->
            SOSEventsHelper.synchronize(context, { results.add(it); done() }, onMessageUpdate, { results.add(it); done() })
        }
        assertTrue(results.all { it })
    }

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
        synchronize()
        val open = backend.server.state.patrols.values.single()
        assertEquals(2, (open["positions"] as List<*>).size)
        assertNull(open["finish"])

        await { SOSEventsHelper.addLocation(context, fix(47.12, 3000), it) }
        await { SOSEventsHelper.endPatrolEvent(context, it) }
        synchronize()
        val ended = backend.server.state.patrols.values.single()
        assertEquals(listOf(47.10, 47.11, 47.12), (ended["positions"] as List<*>).map { (it as Map<*, *>)["lat"] })
        assertNotNull(ended["finish"])
    }

    @Test
    fun createdMessageIsReKeyedAndItsEditGoesToItsId() {
        val entry = SOSMessageFormatEntry(2, "Place", "Hut", true, 1, "", 200)
        val message = SOSMessageFormat(groups = listOf(SOSMessageFormatGroup(1, "Incident", listOf(entry))),
            attachments = listOf(), location = null, locked = false)
        await { SOSEventsHelper.addMessage(context, message, LatLng(47.2, 11.4), 0L, false, it) }
        var serverId = 0L
        synchronize { _, id -> serverId = id }
        val stored = backend.server.state.messages.values.single()
        assertEquals(stored["Id"], serverId)
        var rows: List<*>? = null
        thread { rows = SOSEventsHelper.getAllSOSEvents()?.filter { it.type == SOSEventType.Message.value }?.map { it.guid } }.join()
        assertEquals(listOf(serverId.toString()), rows)

        // The message screen adopts the server's Id as the message guid, as SendMessageClickListener does.
        message.guid = serverId.toString()
        entry.value = "Summit"
        await { SOSEventsHelper.addMessage(context, message, LatLng(47.2, 11.4), 0L, false, it) }
        synchronize()
        assertEquals(listOf(serverId), backend.server.state.messages.keys.toList())
        assertTrue((stored["Description"] as String).contains("Summit"))
    }
}
