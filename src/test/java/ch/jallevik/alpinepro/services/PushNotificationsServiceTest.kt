/*
 * Calls PushNotificationsService.onMessageReceived directly with an empty RemoteMessage, without
 * any Firebase delivery. One test reads the posted notification from the shadow
 * NotificationManager and checks its title, its text and that a tap opens SOSActivity. The other
 * test checks that handling the message does not put the service in the foreground.
 */
package ch.jallevik.alpinepro.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import ch.jallevik.alpinepro.ui.activities.SOSActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push message posts the SOS notification, whose tap opens the SOS screen. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsServiceTest {
    @Test
    fun aPushMessagePostsTheSOSNotificationThatOpensSOS() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(PushNotificationsService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))

        // single() fails if no notification, or more than one, was posted.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(listOf("SOS", "SOS tracking is active"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notification.extras.getCharSequence(it).toString() })
        // The PendingIntent's saved intent shows which activity a tap would start.
        assertEquals(SOSActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun aPushMessageLeavesTheServiceInTheBackground() {
        val service = Robolectric.buildService(PushNotificationsService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle()))

        // lastForegroundNotification stays null unless the service called startForeground.
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
