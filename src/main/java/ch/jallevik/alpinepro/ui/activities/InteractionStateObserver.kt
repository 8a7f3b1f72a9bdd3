/*
 * Reacts to each change of the collector map's InteractionState by updating the
 * CollectorMapActivity's attribute panels and buttons. In some states it also installs a map
 * interaction in the collector_map WebView through JavaScriptHelper. Null states are skipped, and
 * states not matched by a branch do nothing. The activity's viewModel must already hold the
 * selected attribute and value before CREATING is observed, or defaults are sent instead.
 */
package ch.jallevik.alpinepro.ui.activities

import android.webkit.WebView
import androidx.lifecycle.Observer
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.JavaScriptHelper
import ch.jallevik.alpinepro.viewmodels.CMapViewModel.InteractionState
import ch.jallevik.alpinepro.viewmodels.CMapViewModel.InteractionState.*

internal class InteractionStateObserver(val activity: CollectorMapActivity): Observer<InteractionState> {
    override fun onChanged(state: InteractionState?) {
        state?.let {
            when(it) {
                // Installs the select interaction, passing a ResetSelectionAction bound to this
                // observer.
                INITIALIZING -> {
                    JavaScriptHelper.addSelectInteraction(activity.findViewById<WebView>(R.id.collector_map),
                        ResetSelectionAction(this@InteractionStateObserver))
                }
                // SELECTING and SELECTED differ only in whether the selected-attribute panel ends
                // up shown.
                SELECTING -> {
                    activity.updateAttributesPanel(false)
                    activity.updateSelectedAttributePanel(show = false, animate = true)
                    activity.updateAttributesButtons()
                }
                SELECTED -> {
                    activity.updateAttributesPanel(false)
                    activity.updateSelectedAttributePanel(show = true, animate = true)
                    activity.updateAttributesButtons()
                }
                // The attributes panel is left as it is here, and the selected-attribute panel
                // appears without animation before the modify interaction is added.
                EDITING -> {
                    activity.updateSelectedAttributePanel(show = true, animate = false)
                    activity.updateAttributesButtons()
                    JavaScriptHelper.addModifyInteraction(activity.findViewById<WebView>(R.id.collector_map))
                }
                CREATING -> {
                    activity.updateAttributesPanel(false)
                    activity.updateSelectedAttributePanel(show = true, animate = true)
                    activity.updateAttributesButtons()
                    // A missing attribute falls back to type 0 and an empty geometry, and a
                    // missing value falls back to an empty string.
                    JavaScriptHelper.addCreateInteraction(activity.findViewById<WebView>(R.id.collector_map),
                        activity.viewModel.selectedAttribute.value?.type ?: 0,
                        activity.viewModel.selectedAttribute.value?.geometry ?: "",
                        activity.viewModel.selectedValue.value ?: "")
                }
                else -> {
                }
            }
        }
    }
}
