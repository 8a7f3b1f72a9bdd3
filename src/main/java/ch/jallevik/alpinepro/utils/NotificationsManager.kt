package ch.jallevik.alpinepro.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationsManager {
    companion object {
        private const val NOTIFICATION_ICON_NAME: String = "ic_notification_icon"


        /**
         * Builds and returns a notification according to the parameters.
         * <br>
         * @param context
         * @param channelID Unique String specifying the channelID
         * @param title Notification title
         * @param message Notification text
         * @param iconID Drawable Notification icon ID or null to use the default icon ic_notification_icon
         * @param activityPendingIntent PendingIntent to start when the notification is clicked, use null to start the application SOSActivity
         * @param servicePendingIntent PendingIntent fired by the stop action button
         * @param servicePendingStopText Label of the stop action button; the button is only added when both this and servicePendingIntent are set
         */
        fun getNotification(
            context: Context,
            channelID: String,
            title: String,
            message: String,
            iconID: Int?,
            activityPendingIntent: PendingIntent?,
            servicePendingIntent: PendingIntent?,
            servicePendingStopText: String?
        ): Notification {
            // The default icon is looked up by name at runtime, so a drawable called
            // ic_notification_icon must exist in this package. getIdentifier returns 0 when it
            // does not.
            var icon: Int = iconID ?: context.resources.getIdentifier(
                NOTIFICATION_ICON_NAME,
                "drawable",
                context.packageName
            )

            // The fallback target is found by reflection, so SOSActivity must live under the
            // package name plus ".ui.activities", or Class.forName throws ClassNotFoundException.
            val pendingIntent: PendingIntent = activityPendingIntent ?: run {
                val notificationIntent = Intent(
                    context,
                    Class.forName(context.packageName + ".ui.activities.SOSActivity")
                )
                // If SOSActivity is already on top, a tap reuses that instance through onNewIntent
                // instead of stacking a new copy. Activities above an existing instance are
                // closed.
                notificationIntent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                PendingIntent.getActivity(context, 0, notificationIntent, 0)
            }

            // The notification is ongoing, so the user cannot swipe it away and it stays until it
            // is cancelled by id. On API 26 and later, channelID must name a channel created
            // beforehand or nothing is shown.
            val notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())

            if (servicePendingIntent != null  &&  servicePendingStopText != null) {
                // The stop button reuses the same icon as the notification itself.
                notificationBuilder.addAction(icon, servicePendingStopText, servicePendingIntent)
            }

            return notificationBuilder.build()
        }


        /**
         * Build and immediately shows a notification according to the parameters.
         * <br>
         * @param context
         * @param id Unique identifier for this notification
         * @param channelID Unique String specifying the channelID
         * @param title Notification title
         * @param message Notification text
         * @param iconID Drawable Notification icon ID or null to use the default icon ic_notification_icon
         * @param activityPendingIntent PendingIntent to start when the notification is clicked, use null to start the application SOSActivity
         * @param servicePendingIntent PendingIntent fired by the stop action button
         * @param servicePendingStopText Label of the stop action button; the button is only added when both this and servicePendingIntent are set
         */
        fun showNotification(
            context: Context,
            id: Int,
            channelID: String,
            title: String,
            message: String,
            iconID: Int?,
            activityPendingIntent: PendingIntent?,
            servicePendingIntent: PendingIntent?,
            servicePendingStopText: String?
        ) {
            val notification = getNotification(context, channelID, title, message, iconID, activityPendingIntent, servicePendingIntent, servicePendingStopText)
            val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

            // Posting again with the same id replaces the shown notification rather than adding a
            // second one.
            notificationManager.notify(id, notification)
        }


        /**
         * Only API 26 and later have channels, so older versions skip this and ignore the
         * channelID given to the builder. The package name becomes the channel name shown in
         * system settings. Creating a channel whose ID already exists does not change its
         * importance.
         */
        fun createNotificationChannel(context: Context, channelID: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel: NotificationChannel = NotificationChannel(channelID, context.packageName, importance)
                val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
