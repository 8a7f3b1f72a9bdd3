/*
 * Starts the map in the openlayers_map WebView from the view model's capabilities, choosing the 3D
 * or 2D initializer by is3DMapDisplayed. Both initializers receive the same five map data values
 * as strings. All follow-up work runs in the lambda handed to the initializer, so it only starts
 * once that initializer calls back. The 2D path also applies the extent from GISMapHelper and sets
 * each layer's visibility before initializing and updating the layers.
 */
package ch.jallevik.alpinepro.ui.activities

import android.webkit.WebView
import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Layer
import ch.jallevik.alpinepro.utils.GISMapHelper
import ch.jallevik.alpinepro.utils.JavaScriptHelper

internal class GISMapStartMapAndLayersCallback(private val activity: GISMapActivity) : () -> Unit {
    override fun invoke() {
        // If capabilities or mapData is null, each toString below yields the text "null" instead
        // of throwing.
        if (activity.viewModel.is3DMapDisplayed) {
            JavaScriptHelper.init3DMap(activity.findViewById<WebView>(R.id.openlayers_map), activity.viewModel.capabilities?.mapData?.maxExtent.toString(), activity.viewModel.capabilities?.mapData?.projection.toString(), activity.viewModel.capabilities?.mapData?.proj4JsDefinition.toString(), activity.viewModel.capabilities?.mapData?.unit.toString(), activity.viewModel.capabilities?.mapData?.startExtent.toString(),
                    {
                        // Both updates are called back to back without waiting for completion: GIS
                        // layers first, then data layers.
                        activity.update3DMapLayers(activity.viewModel.capabilities?.gisLayers)
                        activity.update3DMapLayers(activity.viewModel.capabilities?.dataLayers)
                    })
        } else {
            JavaScriptHelper.init2DMap(activity.findViewById<WebView>(R.id.openlayers_map), activity.viewModel.capabilities?.mapData?.maxExtent.toString(), activity.viewModel.capabilities?.mapData?.projection.toString(), activity.viewModel.capabilities?.mapData?.proj4JsDefinition.toString(), activity.viewModel.capabilities?.mapData?.unit.toString(), activity.viewModel.capabilities?.mapData?.startExtent.toString(),
                    {
                        // With no extent returned, layer visibility flags keep their current
                        // values, and the layer chain below still runs.
                        val extent = GISMapHelper.getGISMapExtent(activity)
                        if (extent != null) {
                            if (extent.currentExtent != null) {
                                // Center, resolution and rotation are applied only when a current
                                // extent is present, and the empty trailing lambda ignores
                                // completion.
                                JavaScriptHelper.setCurrentMapExtent(activity.findViewById<WebView>(R.id.openlayers_map), extent.currentExtent.center, extent.currentExtent.resolution, extent.currentExtent.rotation) {}
                            }
                            if (activity.viewModel.capabilities != null) {
                                if (activity.viewModel.capabilities?.gisLayers != null) {
                                    for (layerList in activity.viewModel.capabilities!!.gisLayers!!) {
                                        for (layer: Layer in layerList.layers) {
                                            // Every layer is overwritten, not just enabled ones:
                                            // if enabledLayers holds only "a", layer "a" becomes
                                            // visible and layer "b" hidden.
                                            layer.visible = extent.enabledLayers.contains(layer.id)
                                        }
                                    }
                                }
                                if (activity.viewModel.capabilities?.dataLayers != null) {
                                    for (layerList in activity.viewModel.capabilities!!.dataLayers!!) {
                                        for (layer: Layer in layerList.layers) {
                                            layer.visible = extent.enabledLayers.contains(layer.id)
                                        }
                                    }
                                }
                            }
                        }
                        // Each step starts in the previous step's onCompleted, so GIS layers are
                        // initialized, then data layers, then GIS and data layers are updated, all
                        // after the visibility flags above are set.
                        activity.initializeLayers(activity.viewModel.capabilities?.gisLayers, onCompleted = {
                            activity.initializeLayers(activity.viewModel.capabilities?.dataLayers, onCompleted = {
                                activity.updateLayers(activity.viewModel.capabilities?.gisLayers, onCompleted = {
                                    activity.updateLayers(activity.viewModel.capabilities?.dataLayers, onCompleted = {})
                                })
                            })
                        })
                    })
        }
    }
}
