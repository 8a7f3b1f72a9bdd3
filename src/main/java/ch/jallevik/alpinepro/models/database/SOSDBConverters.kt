/*
 * Lets Room store an SOSEvent in one text column by writing it as JSON and reading it back through
 * a shared Moshi adapter.
 */
package ch.jallevik.alpinepro.models.database

import androidx.room.TypeConverter

import ch.jallevik.alpinepro.models.SOSEvent

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

class SOSDBConverters {

    @TypeConverter
    fun toSOSEvent(value: String?): SOSEvent? {
        // Null and empty strings both give a null event instead of a parse attempt.
        if ((value == null) || (value.isEmpty())) {
            return null
        }
        return moshiAdapter.fromJson(value)
    }

    @TypeConverter
    fun fromSOSEvent(event: SOSEvent?): String? {
        if (event == null) {
            return null
        }
        return moshiAdapter.toJson(event)
    }

    companion object {
        val moshiAdapter: JsonAdapter<SOSEvent> = Moshi.Builder().build().adapter(SOSEvent::class.java)
    }

}
