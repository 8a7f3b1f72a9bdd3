package ch.jallevik.alpinepro.ui.adapters

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.models.Layer
import ch.jallevik.alpinepro.models.LayerGroup

/**
 * Flattens the groups into one list where each section header is followed by its layers. A null
 * group list gives zero rows.
 */
class GISMapLayersRecyclerViewAdapter(private val groupLayers: List<LayerGroup>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TYPE_SECTION = 0
        const val TYPE_LAYER = 1
    }

    private val layersAndSections: ArrayList<LayersAndSections> = arrayListOf()

    init {
        createSectionsWithLayersList()
    }

    private fun createSectionsWithLayersList() {
        groupLayers?.forEach {
            // A group with none of these layer types gets no header. This type list must match the
            // one used for the layers below, or headers appear with no rows under them.
            if (it.layers.any { l -> l.type == "XYZLayer" || l.type == "OSMLayer" || l.type == "WMSLayer" || l.type == "SystemVectorLayer" || l.type == "WMTSLayer" || l.type == "BasemapAtLayer" }) {
                layersAndSections.add(LayersAndSections(TYPE_SECTION, it))

                it.layers.forEach { l ->
                    if (l.type == "XYZLayer" || l.type == "OSMLayer" || l.type == "WMSLayer" || l.type == "SystemVectorLayer" || l.type == "WMTSLayer" || l.type == "BasemapAtLayer") {
                        layersAndSections.add(LayersAndSections(TYPE_LAYER, l))
                    }
                }
            }
        }
    }

    /**
     * For TYPE_SECTION, value holds a LayerGroup; for TYPE_LAYER, a Layer. The view holders cast
     * value according to this pairing.
     */
    class LayersAndSections(val type: Int, val value: Any)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        /**
         * Any view type other than TYPE_SECTION gets a layer row.
         */
        val vh = if (viewType == TYPE_SECTION)
            SectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_map_section, parent, false) as LinearLayout)
        else
            LayerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_item_map_layer, parent, false) as LinearLayout)

        return vh
    }

    override fun getItemViewType(position: Int): Int {
        return layersAndSections[position].type
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseViewHolder).bindViews(position, layersAndSections)
    }


    override fun getItemCount(): Int {
        return layersAndSections.size
    }


    interface BaseViewHolder {
        fun bindViews(position: Int, layersAndSections: ArrayList<LayersAndSections>)
    }

    // Create Section ViewHolder
    class SectionViewHolder(private val parent: LinearLayout) : RecyclerView.ViewHolder(parent), BaseViewHolder {
        override fun bindViews(position: Int, layersAndSections: ArrayList<LayersAndSections>) {
            val groupLayer = layersAndSections[position].value as LayerGroup

            val title: TextView = parent.findViewById(R.id.section_title)
            // Titles may carry HTML markup, which is rendered as styled text.
            title.text = Html.fromHtml(groupLayer.title)
        }
    }

    // Create Layer ViewHolder
    class LayerViewHolder(private val parent: LinearLayout) : RecyclerView.ViewHolder(parent), BaseViewHolder {
        override fun bindViews(position: Int, layersAndSections: ArrayList<LayersAndSections>) {
            val layer = layersAndSections[position].value as Layer

            val title: TextView = parent.findViewById(R.id.layer_title)
            title.text = Html.fromHtml(layer.title)

            val toggleVisibility: CheckBox = parent.findViewById(R.id.layer_toggle_visibility)
            toggleVisibility.isEnabled = layer.enabled
            // The position is stored on the checkbox so its listener can find which layer to
            // update.
            toggleVisibility.tag = position
            toggleVisibility.isChecked = layer.visible

            val opacitySlider: SeekBar = parent.findViewById(R.id.layer_property_opacity_slider)
            // A recycled row still has the listener of the layer it showed before, which would
            // take this layer's opacity; it is removed first and set again for this layer below.
            opacitySlider.setOnSeekBarChangeListener(null)
            opacitySlider.progress = layer.opacity

            val opacityValue: TextView = parent.findViewById(R.id.layer_property_opacity_value)
            // Opacity is shown as a percentage, e.g. 75 becomes "75%".
            opacityValue.text = layer.opacity.toString() + "%"

            // If the layer is disabled, dim the toggle and hide the properties button; otherwise
            // undo both, as a recycled row may have shown a disabled layer.
            if(!layer.enabled){
                parent.findViewById<CheckBox>(R.id.layer_toggle_visibility).alpha = 0.5f
                parent.findViewById<ImageButton>(R.id.layer_toggle_properties).visibility = View.GONE
            } else {
                parent.findViewById<CheckBox>(R.id.layer_toggle_visibility).alpha = 1.0f
                parent.findViewById<ImageButton>(R.id.layer_toggle_properties).visibility = View.VISIBLE
            }

            parent.findViewById<ImageButton>(R.id.layer_toggle_properties).setOnClickListener { toggle ->
                if(parent.findViewById<LinearLayout>(R.id.layer_properties).visibility == View.VISIBLE) {
                    parent.findViewById<LinearLayout>(R.id.layer_properties).visibility = View.GONE
                    toggle.animate().rotation(0F).start()
                }
                else {
                    parent.findViewById<LinearLayout>(R.id.layer_properties).visibility = View.VISIBLE
                    toggle.animate().rotation(180F).start()
                }
            }

            parent.findViewById<SeekBar>(R.id.layer_property_opacity_slider).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Notification that the progress level has changed. Clients can use the
                // fromUser parameter to distinguish user-initiated changes from those
                // that occurred programmatically.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Every progress change, whether from the user or not, is written into
                    // layer.opacity.
                    parent.findViewById<TextView>(R.id.layer_property_opacity_value).text = "$progress%"
                    layer.opacity = progress
                }

                // Notification that the user has started a touch gesture.
                // Clients may want to use this to disable advancing the seekbar.
                override fun onStartTrackingTouch(view: SeekBar?) {}

                // Notification that the user has finished a touch gesture. Clients may want to use this to re-enable advancing the seekbar.
                override fun onStopTrackingTouch(view: SeekBar?) {}
            })

            parent.findViewById<CheckBox>(R.id.layer_toggle_visibility).setOnCheckedChangeListener { v, b ->
                (layersAndSections[v.tag as Int].value as Layer).visible = b
            }

            // Check to see if the item has another item after itself,
            // if not, hide the separator element.
            parent.findViewById<RelativeLayout>(R.id.layer_separator).visibility = View.VISIBLE
            if(position + 2 <= layersAndSections.size) {
                if(layersAndSections[position + 1].type == TYPE_SECTION){
                    parent.findViewById<RelativeLayout>(R.id.layer_separator).visibility = View.GONE
                }
            } else {
                parent.findViewById<RelativeLayout>(R.id.layer_separator).visibility = View.GONE
            }
        }
    }

    /**
     * Only the row at this flattened index is removed. A section header stays even after its last
     * layer is gone, and every later row shifts down by one and is bound again, so the position
     * stored on its checkbox follows.
     */
    fun remove(position: Int) {
        layersAndSections.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, layersAndSections.size - position)
    }

}
