package ch.jallevik.alpinepro.utils

import android.content.Context
import android.location.Location
import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import ch.jallevik.alpinepro.await
import ch.jallevik.alpinepro.models.database.FleetLightDatabase
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FleetLightEventsHelperSyncTest {
    @get:Rule
    val backend = BackendRule()
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun fix(latitude: Double) = Location("gps").apply {
        this.latitude = latitude
        longitude = 11.39
        time = System.currentTimeMillis()
    }

    @Test
    fun synchronizeDeliversStartPositionsAndStopForTheChosenVehicle() {
        HelperLogin.setDetails(context, EMAIL, PASSWORD, TENANT, null)
        FleetLightDatabase.destroyInstance()
        FleetLightEventsHelper.initializeDB(context)
        FleetLightEventsHelper.setVehicleId(context, 21)
        await { FleetLightEventsHelper.startEvent(context, 21, it) }
        await { FleetLightEventsHelper.addEvent(context, fix(47.1), it) }
        await { FleetLightEventsHelper.addEvent(context, fix(47.2), it) }
        await { FleetLightEventsHelper.endEvent(context, 21, it) }
        var result: Boolean? = null
        await { done -> FleetLightEventsHelper.synchronize(context) { result = it; done() } }

        assertEquals(true, result)
        val events = backend.server.state.fleetEvents.getValue(21)
        assertEquals(listOf(0L, 2L, 2L, 1L), events.map { it["type"] })
        assertEquals(events.first()["foreignKey"], events.last()["foreignKey"])
        assertEquals(listOf(47.1, 47.2), events.mapNotNull { (it["location"] as Map<*, *>?)?.get("latitude") })
    }
}
