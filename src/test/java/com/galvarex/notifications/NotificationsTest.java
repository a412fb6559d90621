/*
 * Drives local and push notifications end to end. LocalNotifications sets alarms that
 * ShadowAlarmManager records. Fire sends an alarm's PendingIntent, and DeliverToService lets the
 * broadcast reach the receiver, takes the service intent it started and runs
 * NotificationIntentService on it; posted notifications are then read from
 * ShadowNotificationManager by tag and id. Push messages enter the same path as GCM receive
 * broadcasts whose "msg" extra holds JSON, and they are posted under the tag "push" instead of
 * "local_notification".
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galvarex.GalvaRexUnityActivity;
import com.galvarex.GameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    /**
     * This is the same action the GoogleCloudMessaging stub accepts; for any other action it gives
     * no message type.
     */
    private static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private Application application;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private LocalNotifications localNotifications;

    @Before
    public void setUp()
    {
        GameTestSupport.LaunchGame();
        application = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        localNotifications = new LocalNotifications();
        assertTrue(localNotifications.Initialise());
    }

    // Android delivers the broadcast to the manifest's receiver, then runs the service it started.
    private void DeliverToService()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records a started service, so the intent is taken from the shadow
        // application, and the service is built and its onHandleIntent called directly, on this
        // thread.
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(NotificationIntentService.class, started).create().get().onHandleIntent(started);
    }

    private void Fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception
    {
        alarm.operation.send();
        DeliverToService();
    }

    private void Push(String messageType, String payload)
    {
        // Without a message_type extra the stub treats the intent as an ordinary "gcm" message.
        Intent message = new Intent(GCM_RECEIVE).putExtra("msg", payload);
        if (messageType != null)
        {
            message.putExtra("message_type", messageType);
        }
        application.sendBroadcast(message);
        DeliverToService();
    }

    private static String Text(Notification notification)
    {
        // Throws NullPointerException if the notification has no text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scheduledNotificationFiresAndPosts() throws Exception
    {
        // The second argument, 7, becomes both the id in the alarm's data URI and the posted
        // notification's id. The 5000 is the RTC trigger time, the 3 appears as the info text "3",
        // and the last argument becomes the data of the notification's content intent.
        localNotifications.ScheduleNotification(-1, 7, "app_icon", "Energy full", "Come back and play", 5000L, 3, "galvarex://level/2");

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(5000L, alarm.triggerAtTime);
        // The id travels in the data URI, which, unlike extras, Intent.filterEquals compares when
        // alarms are matched for cancelling.
        assertEquals(Uri.parse("galvarex://notify?notificationId=7"), shadowOf(alarm.operation).getSavedIntent().getData());

        Fire(alarm);

        Notification notification = notifications.getNotification("local_notification", 7);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", Text(notification));
        assertEquals("3", notification.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals(application.getResources().getIdentifier("app_icon", "drawable", "com.galvarex"), notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("galvarex://level/2"), opens.getData());
    }

    @Test
    public void cancelRemovesAlarmsAndNotifications() throws Exception
    {
        localNotifications.ScheduleNotification(1, 1, "app_icon", "One", "1", 1000L, 0, null);
        localNotifications.ScheduleNotification(2, 2, "app_icon", "Two", "2", 2000L, 0, null);
        localNotifications.ScheduleNotification(3, 3, "app_icon", "Three", "3", 3000L, 0, null);
        // Peeking leaves the alarm in the list; cancelling id 1 still drops its alarm, so two of
        // the three remain, the earliest at 2000.
        Fire(alarms.peekNextScheduledAlarm());

        localNotifications.CancelNotification(1);
        assertNull(notifications.getNotification("local_notification", 1));
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms.getScheduledAlarms();
        assertEquals(2, left.size());
        assertEquals(2000L, left.get(0).triggerAtTime);

        Fire(left.get(0));
        // This also drops the 3000 alarm, which never fired.
        localNotifications.CancelAllNotifications();
        assertEquals(0, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void pushMessagePostsNotificationOpeningTheLauncher()
    {
        // The notification_id 4 becomes the id under "push", deep_link becomes the data of an
        // ACTION_VIEW intent for the game activity, and the sound "coin" becomes the raw resource
        // URI of that name.
        Push(null, "{\"title\":\"Galva Rex\",\"message\":\"A friend beat your score\",\"notification_id\":4,\"deep_link\":\"galvarex://scores\",\"sound\":\"coin\"}");

        Notification notification = notifications.getNotification("push", 4);
        assertEquals("Galva Rex", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A friend beat your score", Text(notification));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GalvaRexUnityActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("galvarex://scores"), opens.getData());
        assertEquals(Uri.parse("android.resource://com.galvarex/raw/coin"), notification.sound);
    }

    @Test
    public void pushTextFromLocalisedString()
    {
        // "loc" names a string resource whose text is shown; when no such string exists, the name
        // itself is the text.
        Push("gcm", "{\"title\":\"T\",\"loc\":\"app_name\",\"notification_id\":1}");
        assertEquals("GalvaRex", Text(notifications.getNotification("push", 1)));

        Push("gcm", "{\"title\":\"T\",\"loc\":\"no_such_string\",\"notification_id\":2}");
        assertEquals("no_such_string", Text(notifications.getNotification("push", 2)));
    }

    @Test
    public void sendErrorAndDeletedMessagesPostNothing()
    {
        // Both message types are dropped before posting, and these payloads carry no
        // notification_id.
        Push("send_error", "{\"title\":\"T\",\"message\":\"M\"}");
        Push("deleted_messages", "{\"title\":\"T\",\"message\":\"M\"}");

        assertEquals(0, notifications.size());
    }
}
