/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification. The title and
 * text come from string resources rather than from the message. The channel is created right
 * before each notification is shown.
 */
package ch.jallevik.alpinepro.services

import ch.jallevik.alpinepro.R
import ch.jallevik.alpinepro.utils.NotificationsManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushNotificationsService : FirebaseMessagingService() {

    companion object {
        private val PushNotificationsChannel by lazy { "push_notification_channel" }
        private val PushNotificationId by lazy { 2001 }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Created on every message so the channel exists before the first notification is posted.
        NotificationsManager.createNotificationChannel(applicationContext, PushNotificationsChannel)
        NotificationsManager.showNotification(
                        applicationContext,
                        PushNotificationId,
                        PushNotificationsChannel,
                        applicationContext.getString(R.string.sos_notification_title),
                        applicationContext.getString(R.string.sos_notification_message),
                        null, null, null, null)
    }

}
