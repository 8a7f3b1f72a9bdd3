package ch.jallevik.alpinepro.utils

import android.content.Context

import ch.jallevik.alpinepro.models.StoredCapabilities

import com.squareup.moshi.Moshi

/**
 * Helper class to store and read the default map extent of the selected project
 *
 */
class GISMapHelper {
    companion object {
        // region class members
        private const val ShPrefNameKey: String = "alpineProCredentials"
        private const val ShPrefGISExtent: String = "GISMapStartExtent"
        // endregion


        // region settings functions
        /**
         * Sets the default extent of the project
         *
         * @param context       the applications context
         * @param capabilities  the extent to set [StoredCapabilities]
         */
        fun setGISMapExtent(context: Context?, capabilities: StoredCapabilities?) {
            // A null extent stores an empty string, which getGISMapExtent reads back as null.
            // clearGISMapExtent relies on this.
            var serializedExtent = ""
            capabilities?.let {
                val moshi = Moshi.Builder().build()
                val jsonAdapter = moshi.adapter(StoredCapabilities::class.java)
                serializedExtent = jsonAdapter.toJson(capabilities)
            }
            // A null context makes the whole write a no-op. apply() writes asynchronously.
            val editor = context?.getSharedPreferences(ShPrefNameKey, Context.MODE_PRIVATE)?.edit()
            editor?.putString(ShPrefGISExtent, serializedExtent)
            editor?.apply()
        }

        /**
         * Returns the default extent of the project
         *
         * @param context   the applications context
         * @return  the requested extent [StoredCapabilities]
         */
        fun getGISMapExtent(context: Context?): StoredCapabilities? {
            val sharedPreferences = context?.getSharedPreferences(ShPrefNameKey, Context.MODE_PRIVATE)
            val serializedExtent = sharedPreferences?.getString(ShPrefGISExtent, "")
            serializedExtent?.let {
                // An empty or missing value means no extent is stored, and null is returned.
                if(it.isNotEmpty()) {
                    val moshi = Moshi.Builder().build()
                    val jsonAdapter = moshi.adapter(StoredCapabilities::class.java)
                    // fromJson returns null for a JSON null and throws on malformed or mismatched
                    // JSON.
                    jsonAdapter?.let { adapter ->
                        return adapter.fromJson(serializedExtent)
                    }
                }
            }
            return null
        }

        /**
         * Clears the extent settings (sets it to null)
         *
         * @param context the applications context
         */
        fun clearGISMapExtent(context: Context?) {
            setGISMapExtent(context, null)
        }
        // endregion
    }
}
