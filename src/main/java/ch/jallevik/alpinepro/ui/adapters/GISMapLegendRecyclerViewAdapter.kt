/*
 * Builds the map legend, one row per layer. updateLayersLegend reads the view model's capabilities
 * and refills the adapter's own list with visible layers that have at least one legend item, GIS
 * layers first and then data layers. It then rebinds every row. Each row shows the layer title
 * and, for each legend item, a bitmap decoded from Base64 next to its label, added to the row's
 * legend_items container. A toggle button shows or hides that container. The list stays empty
 * until updateLayersLegend has run with capabilities present.
 */
package ch.jallevik.alpinepro.ui.adapters

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Layer
import ch.jallevik.alpinepro.viewmodels.GISMapViewModel

class GISMapLegendRecyclerViewAdapter(private val viewModel: GISMapViewModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Filled only by updateLayersLegend, and positions in onBindViewHolder index straight into it,
     * so any change must be followed by a notify call or rows will bind the wrong layer.
     */
    private val layers: MutableList<Layer> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_item_map_legend, parent, false) as LinearLayout

        return LegendViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LegendViewHolder).bindViews(layers[position])
    }

    override fun getItemCount(): Int {
        return layers.size
    }

    /**
     * Rows are recycled, so bindViews first removes the legend item views left from the previous
     * layer before adding the current ones.
     */
    class LegendViewHolder(private val parent: LinearLayout) : RecyclerView.ViewHolder(parent) {
        fun bindViews(layer: Layer) {
            val title = parent.findViewById<TextView>(R.id.legend_layer_title)
            title.text = layer.title
            // Clear all legend items
            parent.findViewById<LinearLayout>(R.id.legend_items).removeAllViews()
            // Add new legend items if available
            layer.legend?.items?.forEach {
                // Base64.DEFAULT accepts line breaks in the string; decodeByteArray returns null
                // when the bytes are not a decodable image, and the item then shows no picture.
                val decodedString = Base64.decode(it.image, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

                val itemView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_legend_item, null) as LinearLayout
                val text = itemView.findViewById<TextView>(R.id.view_legend_item_text)
                text.text = it.label
                val image = itemView.findViewById<ImageView>(R.id.view_legend_item_image)
                image.setImageBitmap(bitmap)

                parent.findViewById<LinearLayout>(R.id.legend_items).addView(itemView)
            }


            // Set button on click listener to show/hide legend items
            val button = parent.findViewById<ImageButton>(R.id.layer_toggle_legend)
            // A new listener replaces the old one on each bind. Expanded or collapsed is read from
            // the container's visibility, not kept per layer; 180 degrees marks expanded and 0
            // collapsed.
            button.setOnClickListener {
                if (parent.findViewById<LinearLayout>(R.id.legend_items).visibility == View.VISIBLE) {
                    parent.findViewById<LinearLayout>(R.id.legend_items).visibility = View.GONE
                    button.animate().rotation(0f).start()
                } else {
                    parent.findViewById<LinearLayout>(R.id.legend_items).visibility = View.VISIBLE
                    button.animate().rotation(180f).start()
                }
            }
        }
    }

    /**
     * Rebuilds from scratch in a fixed order: a layer on two GIS groups is added twice. The
     * filter's any() == true drops layers whose legend or items are null as well as those with an
     * empty list; null capabilities leave the list empty.
     */
    fun updateLayersLegend() {
        layers.clear()
        val capabilities = viewModel.capabilities
        // Add all layers with a legend from the capabilities that are visible
        capabilities?.gisLayers?.forEach {
            it.layers.forEach { layer ->
                if (layer.visible && layer.legend?.items?.any() == true) {
                    layers.add(layer)
                }
            }
        }

        capabilities?.dataLayers?.forEach {
            it.layers.forEach { layer ->
                if (layer.visible && layer.legend?.items?.any() == true) {
                    layers.add(layer)
                }
            }
        }

        // Refresh recyclerview
        notifyDataSetChanged()
    }
}
