/*
 * Lets Room store a FleetLightEvent in one text column by writing it as JSON and reading it back
 * through a shared Moshi adapter.
 */
package ch.jallevik.alpinepro.models.database

import androidx.room.TypeConverter

import ch.jallevik.alpinepro.models.FleetLightEvent

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class FleetLightDBConverters {

    @TypeConverter
    fun toFleetLightEvent(value: String?): FleetLightEvent? {
        // Null and empty strings both read back as a null event, so an empty column never reaches
        // the JSON parser.
        if ((value == null) || (value.isEmpty())) {
            return null
        }
        return moshiAdapter.fromJson(value)
    }

    @TypeConverter
    fun fromFleetLightEvent(event: FleetLightEvent?): String? {
        if (event == null) {
            return null
        }
        return moshiAdapter.toJson(event)
    }

    companion object {
        /**
         * Built once when the companion loads and shared by both converters.
         */
        val moshiAdapter: JsonAdapter<FleetLightEvent> = Moshi.Builder().build().adapter(FleetLightEvent::class.java)
    }

}
