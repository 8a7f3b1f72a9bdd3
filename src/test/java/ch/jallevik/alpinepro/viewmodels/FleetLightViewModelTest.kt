/*
 * Loads the vehicle list from the backend twice, with vehicle 21 and then 22 selected. It checks
 * that only vehicle 21 is listed and that the selected label is that vehicle's label, or empty
 * when the selection is not in the list.
 */
package ch.jallevik.alpinepro.viewmodels

import ch.jallevik.alpinepro.BackendRule
import ch.jallevik.alpinepro.EMAIL
import ch.jallevik.alpinepro.PASSWORD
import ch.jallevik.alpinepro.TENANT
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FleetLightViewModelTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun theListKeepsTheLightVehiclesAndLabelsTheSelectedOne() {
        for ((selected, label) in listOf(21L to "Pickup KR-1", 22L to "")) {
            val viewModel = FleetLightViewModel()
            viewModel.selectedVehicleId.value = selected
            viewModel.getVehiclesList(EMAIL, PASSWORD, TENANT)

            assertEquals(listOf(21L), viewModel.vehicles.value?.map { it.id })
            assertEquals(label, viewModel.selectedVehicleLabel.value)
        }
    }
}
