/*
 * Runs a runtime permission request and sends the system's answer back to the caller's callbacks.
 * requestPermission stores the permission, its explanation text and both callbacks in a shared map
 * under a fresh request code. It then either shows an explanation dialog or asks the system
 * straight away, and it calls onPermissionGranted at once when no request is needed. The activity
 * must pass its own onRequestPermissionsResult arguments to this class's method. That method takes
 * the entry out by request code and runs the matching callback, optionally showing a snackbar that
 * links to the app's settings.
 */
package ch.jallevik.alpinepro.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.ConcurrentHashMap

class PermissionsManager {
    private class PermissionRequest(
        val permission: String,
        val permissionText: String,
        val onPermissionGranted: () -> Unit,
        val onPermissionRefused: () -> Unit
    )

    companion object {
        /**
         * Starts at -1 so the first request gets code 0; each request that reaches the system adds
         * one, so two requests in a row get codes 0 and 1.
         */
        internal var uniqueRequestCode: Int = -1
        /**
         * Keyed by request code. An entry stays from its request until its result arrives.
         * Cancelling the explanation dialog runs the refusal callback but leaves the entry in the
         * map.
         */
        private val requestedPermissions: ConcurrentHashMap<Int, PermissionRequest> = ConcurrentHashMap<Int, PermissionRequest>()


        private fun isPermissionGranted(context: Context, permission: String): Boolean {
            val result: Int = ContextCompat.checkSelfPermission(context, permission)

            return (result == PackageManager.PERMISSION_GRANTED)
        }


        fun requestPermission(
            activity: Activity,
            permission: String,
            permissionText: String,
            onPermissionGranted: () -> Unit,
            onPermissionRefused: () -> Unit
        ) {
            // Below API level M permissions are granted at install, so the check is skipped and
            // the grant callback runs directly.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!isPermissionGranted(
                    activity.applicationContext, permission
                ))
            ) {
                uniqueRequestCode++
                // The dialog's OK may come after later requests have moved the shared counter on.
                val requestCode = uniqueRequestCode
                requestedPermissions[uniqueRequestCode] = PermissionRequest(
                    permission, permissionText, onPermissionGranted, onPermissionRefused
                )

                // True after the user has denied once without choosing not to be asked again. The
                // explanation comes first, and the system prompt only follows a tap on OK; cancelling
                // the explanation counts as a refusal.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    AlertDialog.Builder(activity).setMessage(permissionText).setPositiveButton(
                        "OK"
                    ) { _: DialogInterface?, _: Int ->
                        ActivityCompat.requestPermissions(
                            activity, arrayOf(permission), requestCode
                        )
                    }.setOnCancelListener { _: DialogInterface? -> onPermissionRefused() }.create().show()
                } else {
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(permission), uniqueRequestCode
                    )
                }
            }
            else {
                onPermissionGranted()
            }
        }


        fun onRequestPermissionsResult(
            activity: Activity,
            parentLayout: View,
            showSnackbar: Boolean,
            snackBarDuration: Int,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            // remove both reads and drops the entry, so a second result with the same code finds
            // nothing and runs no callback.
            val permissionRequest: PermissionRequest? = requestedPermissions.remove(requestCode)

            // Only the entry equal to the stored permission triggers a callback; any other
            // permission in the arrays is skipped.
            for ((i, permission) in permissions.withIndex()) {
                // A result for a request code this process never issued (it was restarted while the
                // system prompt showed, so its requests are gone) has no callbacks to run.
                if(permissionRequest == null) {
                    return
                }

                if (permission == permissionRequest.permission) {
                    // grantResults is indexed in step with permissions.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionRequest.onPermissionGranted()
                    } else {
                        if (showSnackbar) {
                            // Shows the same explanation text the dialog used, with a Settings
                            // action for a user who can no longer be prompted.
                            val mySnackbar: Snackbar = Snackbar.make(
                                parentLayout, permissionRequest.permissionText, snackBarDuration
                            ).setAction(
                                "Settings", View.OnClickListener {
                                    // Open this app's system settings page so the user can grant the permission
                                    val uri = Uri.fromParts("package", activity.packageName, null)
                                    val intent = Intent()
                                    // NEW_TASK is needed because the activity is started from the
                                    // application context rather than from an activity.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    intent.data = uri

                                    ContextCompat.startActivity(
                                        activity.applicationContext, intent, null
                                    )
                                    activity.finish()
                                }
                            )
                            // Tapping the snackbar body only dismisses it; just the Settings
                            // action opens the settings page.
                            mySnackbar.view.setOnClickListener { mySnackbar.dismiss() }
                            mySnackbar.show()
                        }

                        // The refusal callback runs whether or not a snackbar is shown.
                        permissionRequest.onPermissionRefused()
                    }
                }
            }
        }
    }
}
