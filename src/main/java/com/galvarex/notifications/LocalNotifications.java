/*
 * Schedules and cancels local notifications for a Unity app by arming AlarmManager alarms that
 * broadcast to NotificationReceiver. Each alarm's intent carries a JSON payload built with
 * NotificationIntentService keys. Initialise must run first, and every other method does nothing
 * while either system service is null. Alarms are told apart by a data URI ending in their intent
 * id, and a set keeps the ids that have been scheduled and not cancelled, so
 * CancelAllNotifications can find them.
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifications
{
    private final static String TAG = "UnityLocalNotifications";
    /**
     * The id appended here makes each alarm's intent distinct, because PendingIntent matching
     * compares data URIs but ignores extras, and every alarm uses request code 0.
     */
    private final static String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    /**
     * Entries are added on scheduling and removed only by the cancel methods, not when an alarm
     * fires.
     */
    private HashSet<Integer> pendingNotifications;

    /**
     * Creates a fresh set, dropping any ids tracked before, and returns true only if both services
     * were obtained.
     */
    public boolean Initialise()
    {
        pendingNotifications = new HashSet<Integer>();
        alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        return alarmManager!=null && notificationManager!=null;
    }

    public void CancelNotification(int notificationId)
    {
        if(alarmManager!=null && notificationManager!=null)
        {
            final Context context = UnityPlayer.currentActivity.getApplicationContext();
			final Intent notificationIntent = new Intent(context, NotificationReceiver.class);

            // The id is dropped from the set even when no alarm is found, so
            // CancelAllNotifications will not revisit it.
            pendingNotifications.remove(notificationId);

            Uri data = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
            notificationIntent.setData(data);
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches,
            // so an unknown id cancels no alarm.
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
            if(alarmIntent != null)
            {
                alarmManager.cancel(alarmIntent);
                Log.d(TAG, "Canceled Nofitification " + notificationId );
            }
            // Runs whether or not an alarm was pending, clearing any notification already posted
            // with this tag and id.
            notificationManager.cancel(NotificationIntentService.LOCAL_NOTIFICATION_EXTRA, notificationId);
        }
    }

    public void CancelAllNotifications()
    {
        if(alarmManager!=null && notificationManager!=null)
        {
            final Context context = UnityPlayer.currentActivity.getApplicationContext();
            final Intent notificationIntent = new Intent(context, NotificationReceiver.class);

            int numNotificationsRemoved=0;
            // One Intent is reused for every id; only its data URI changes between lookups.
            for (Integer i : pendingNotifications)
            {
                notificationIntent.setData(Uri.parse(NOTIFICATION_DATA_URI + i));
                final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_NO_CREATE);
                if(alarmIntent != null)
                {
                    alarmManager.cancel(alarmIntent);
                    numNotificationsRemoved++;
                }
                notificationManager.cancel(NotificationIntentService.LOCAL_NOTIFICATION_EXTRA, i);
            }
            // Cleared after the loop rather than inside it, since removing entries while iterating
            // the set would throw.
            pendingNotifications.clear();
            Log.d(TAG, "Canceled "+numNotificationsRemoved+" Notifications" );
        }
    }

    public void ScheduleNotification(int intentId,
                                     int notificationId,
                                     String icon,
                                     String title,
                                     String message,
                                     long fireDate,
                                     int badgeNumber,
                                     String deepLink)
    {
        if(alarmManager!=null && notificationManager!=null)
        {
            // A negative intentId means none was given; for example, -1 with notificationId 7 keys
            // the alarm on notificationId=7.
            if(intentId<0)
            {
                intentId = notificationId; // use notificationId when intentId is not specified
            }

            final Context context = UnityPlayer.currentActivity.getApplicationContext();
            final Intent notificationIntent = new Intent(context, NotificationReceiver.class);

            Uri data = Uri.parse(NOTIFICATION_DATA_URI + intentId);
            notificationIntent.setData(data);

            notificationIntent.putExtra(NotificationIntentService.LOCAL_NOTIFICATION_EXTRA, true);
            try
            {
                JSONObject messageJson = new JSONObject();
                messageJson.put(NotificationIntentService.TITLE_KEY, title);
                messageJson.put(NotificationIntentService.MESSAGE_KEY, message);
                messageJson.put(NotificationIntentService.NOTIFICATION_ID_KEY, notificationId);
                messageJson.put(NotificationIntentService.BADGE_NUMBER_KEY, badgeNumber);
                messageJson.put(NotificationIntentService.SMALL_ICON_KEY, icon);
                // A null deep link leaves the key out of the payload entirely.
                if(deepLink!=null)
                {
                    messageJson.put(NotificationIntentService.DEEP_LINK_KEY, deepLink);
                }
                notificationIntent.putExtra(NotificationIntentService.NOTIFICATION_PAYLOAD_EXTRA, messageJson.toString());
            }
            catch (JSONException e)
            {
                // A JSON failure returns before anything is scheduled or tracked.
                Log.e(TAG, Log.getStackTraceString(e));
                return;
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // URI, so rescheduling an intent id overwrites its payload.
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingNotifications.add(intentId);
            // fireDate is wall-clock milliseconds since the epoch; setting an alarm with a
            // matching PendingIntent replaces the earlier one.
            alarmManager.set(AlarmManager.RTC, fireDate, alarmIntent);
            Log.d(TAG, "Scheduled Notification " + intentId + ": " + title );
        }
    }
}
