/*
 * Persists the login email, password, tenant, a JSON form of AccountInfo and a messaging token in
 * one private SharedPreferences file, all through static companion calls. setDetails writes the
 * four login values in one edit, and getDetails reads them back into a LoginDetails, turning
 * missing strings into empty ones. logout removes the password and account info and blanks the
 * token, then resets state held by two other helpers. Every write uses apply, so it is committed
 * in the background. A null Context turns each write into a no-op.
 */
package ch.jallevik.alpinepro.utils

import android.content.Context
import ch.jallevik.alpinepro.models.AccountInfo
import com.squareup.moshi.Moshi

class HelperLogin {
    companion object {
        private const val ShPrefNameKey = "alpineProCredentials"
        private const val ShPrefEmailKey = "Email"
        private const val ShPrefPasswordKey = "Password"
        private const val ShPrefTenantKey = "Tenant"
        private const val ShPrefAccountInfo = "AccountInfo"
        private const val ShPrefMessagingToken = "MessagingToken"


        /**
         * With a null context every field comes back as an empty string and accountInfo as null.
         */
        fun getDetails(context: Context?): LoginDetails {
            val sharedPreferences = context?.getSharedPreferences(ShPrefNameKey, 0)
            val type = AccountInfo::class.java
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter<AccountInfo>(type)
            var ai: AccountInfo? = null
            // Decoding runs only when the stored JSON is non-empty; after logout the key is gone,
            // getString returns the "" default and ai stays null.
            if(!sharedPreferences?.getString(ShPrefAccountInfo, "").isNullOrEmpty())
                ai = adapter.fromJson(sharedPreferences?.getString(ShPrefAccountInfo, ""))

            return LoginDetails(
                sharedPreferences?.getString(ShPrefEmailKey, "") ?: "",
                sharedPreferences?.getString(ShPrefPasswordKey, "") ?: "",
                sharedPreferences?.getString(ShPrefTenantKey, "") ?: "",
                ai
            )
        }

        fun setDetails(
            context: Context?,
            email: String?,
            password: String?,
            tenant: String?,
            accountInfo: AccountInfo?
        ) {
            // Mode 0 is Context.MODE_PRIVATE; every method here opens the same file under the same
            // name.
            val editor = context?.getSharedPreferences(ShPrefNameKey, 0)?.edit()
            editor?.putString(ShPrefEmailKey, email)
            editor?.putString(ShPrefPasswordKey, password)
            editor?.putString(ShPrefTenantKey, tenant)

            val type = AccountInfo::class.java
            val moshi = Moshi.Builder().build()
            val adapter = moshi.adapter<AccountInfo>(type)
            // The account info is stored as Moshi JSON so getDetails can rebuild it with the same
            // adapter type.
            editor?.putString(ShPrefAccountInfo, adapter.toJson(accountInfo))
            editor?.apply()
        }

        fun logout(context: Context?) {
            val editor = context?.getSharedPreferences(ShPrefNameKey, 0)?.edit()
            // Putting null removes the key, so getDetails later yields an empty password; email
            // and tenant stay stored.
            editor?.putString(ShPrefPasswordKey, null)
            editor?.putString(ShPrefAccountInfo, null)
            editor?.putString(ShPrefMessagingToken, "")
            editor?.putString(ShPrefMessagingToken,"")
            editor?.putString(ShPrefMessagingToken,"")
            editor?.apply()
            FleetLightEventsHelper.setVehicleId(context, 0)
            GISMapHelper.clearGISMapExtent(context)
        }

        fun getFirebaseMessagingToken(context: Context?): String? {
            val sharedPreferences = context?.getSharedPreferences(ShPrefNameKey, 0)
            // Returns "" when no token was ever stored, and null only when the context is null.
            return sharedPreferences?.getString(ShPrefMessagingToken, "")
        }

        fun setFirebaseMessagingToken(context: Context?, token: String) {
            val editor = context?.getSharedPreferences(ShPrefNameKey, 0)?.edit()
            editor?.putString(ShPrefMessagingToken, token)
            editor?.apply()
        }
    }
}
