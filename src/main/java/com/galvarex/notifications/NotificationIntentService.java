/*
 * Turns incoming intents into posted status-bar notifications: intents flagged as local, and
 * Google Cloud Messaging intents of the plain message type, go to sendNotification, while
 * send-error and deleted types are only logged. sendNotification layers its settings: hard-coded
 * defaults first, then meta-data on the NotificationReceiver's manifest entry, then the JSON
 * payload carried in the "msg" extra. From these it resolves the text, the launch intent, icons
 * and sound, and posts the result under a tag that separates local from push notifications. Any
 * exception along the way is logged and nothing is posted.
 */
package com.galvarex.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a single worker thread, one queued intent at a time, so the
 * work here does not block the UI thread.
 */
public class NotificationIntentService extends IntentService
{
    final static String TAG = "UnityNotificationService";

    final static String TITLE_KEY = "title";
    final static String MESSAGE_KEY = "message";
    /**
     * Keys read from the JSON payload, not from intent extras.
     */
    final static String NOTIFICATION_ID_KEY = "notification_id";
    final static String BADGE_NUMBER_KEY = "badge_number";
    final static String SMALL_ICON_KEY = "small_icon";
    final static String DEEP_LINK_KEY = "deep_link";

    /**
     * Boolean extra marking a locally scheduled notification; the same string is also used as the
     * notification tag when posting.
     */
    final static String LOCAL_NOTIFICATION_EXTRA = "local_notification";
    /**
     * Extra whose string value must hold the JSON payload.
     */
    final static String NOTIFICATION_PAYLOAD_EXTRA = "msg";

    public NotificationIntentService()
    {
        // The name is given to the IntentService worker thread.
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // With empty extras nothing is posted, but control still reaches the wake-lock release
        // below.
        if (!extras.isEmpty())  // has effect of unparcelling Bundle
        {
            // The local flag is tested first, so local intents never depend on the GCM message
            // type.
            if(extras.getBoolean(LOCAL_NOTIFICATION_EXTRA, false))
            {
                Log.d(TAG, "Received Local Msg: " + extras.toString());
                sendNotification(intent);
            }
            else
            {
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d(TAG, "Received Send Error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    Log.d(TAG, "Received Msg Deleted: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
                {
                    Log.d(TAG, "Received Msg: " + extras.toString());

                    sendNotification(intent);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        NotificationReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Intent intent)
    {
        // Defaults used when neither meta-data nor payload overrides them. With id 1, pushes that
        // carry no notification_id share tag and id and so replace each other.
        String activity = "com.galvarex.services.ExtUnityPlayerActivity";
        String icon = null;
        String small_icon = null;
        String large_icon = null;
        int defaults = Notification.DEFAULT_LIGHTS;
        boolean autoCancel = true;
        int notificationId = 1;
        String badgeNumber = "";
        String deepLink = null;

        try
        {
            // check meta data for default values
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            ComponentName cn = new ComponentName(this, NotificationReceiver.class.getCanonicalName());
            // Reads the meta-data declared on the receiver's manifest entry; a lookup failure
            // lands in the outer catch and aborts the notification.
            ActivityInfo ai = this.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            if(bundle!=null)
            {
                if(bundle.containsKey("activity"))
                {
                    activity = bundle.getString("activity");
                }
                // "icon" sets both icons, and the specific keys checked after it win. For example,
                // icon=a plus small_icon=b gives small b and large a. The same order is repeated
                // for the payload.
                if(bundle.containsKey("icon"))
                {
                    icon = bundle.getString("icon");
                    small_icon = icon;
                    large_icon = icon;
                }
                if(bundle.containsKey("small_icon"))
                {
                    small_icon = bundle.getString("small_icon");
                }
                if(bundle.containsKey("large_icon"))
                {
                    large_icon = bundle.getString("large_icon");
                }

            }

            // message payload values override the meta data
            String messageString =  intent.getExtras().getString(NOTIFICATION_PAYLOAD_EXTRA);
            // A payload that does not parse as JSON throws here and ends in the outer catch.
            final JSONObject messageJson = new JSONObject(messageString);

            if(messageJson.has("activity"))
            {
                activity = messageJson.getString("activity");
            }
            if(messageJson.has("icon"))
            {
                icon = messageJson.getString("icon");
                small_icon = icon;
                large_icon = icon;
            }
            if(messageJson.has(SMALL_ICON_KEY))
            {
                small_icon = messageJson.getString(SMALL_ICON_KEY);
            }
            if(messageJson.has("large_icon"))
            {
                large_icon = messageJson.getString("large_icon");
            }

            if(messageJson.has("defaults"))
            {
                // Replaces DEFAULT_LIGHTS rather than adding to it; the value is the bit mask
                // passed to setDefaults.
                defaults = messageJson.getInt("defaults");
            }
            if(messageJson.has("auto_clear"))
            {
                autoCancel = messageJson.getBoolean("auto_clear");
            }
            if(messageJson.has(NOTIFICATION_ID_KEY))
            {
                notificationId = messageJson.getInt(NOTIFICATION_ID_KEY);
            }
            if(messageJson.has(BADGE_NUMBER_KEY))
            {
                badgeNumber = messageJson.getString(BADGE_NUMBER_KEY);
            }
            if(messageJson.has(DEEP_LINK_KEY))
            {
                deepLink = messageJson.getString(DEEP_LINK_KEY);
            }

            // language strings
            Resources res = getResources();
            String packageName = getPackageName();

            // Title is mandatory: getString throws JSONException when it is absent, so no
            // notification is posted.
            String title = messageJson.getString(TITLE_KEY);
            String text = "";

            // if there's a message use it, otherwise look up
            if(messageJson.has(MESSAGE_KEY))
            {
                text = messageJson.getString(MESSAGE_KEY);
            }
            else if(messageJson.has("loc"))
            {
                String tag = messageJson.getString("loc");

                // getIdentifier returns 0 when no string resource has this name, and the raw tag
                // is then shown as the text.
                int stringId = res.getIdentifier(tag, "string", packageName);
                if(stringId == 0)
                {
                    text = tag;
                }
                else
                {
                    if(messageJson.has("loc_args"))
                    {
                        JSONArray argsJson = messageJson.getJSONArray("loc_args");
                        String args[] = new String[argsJson.length()];
                        for(int i=0; i < argsJson.length(); ++i)
                        {
                            args[i] = argsJson.getString(i);
                        }

                        // loc_args are format arguments: a resource "Level %1$s done" with ["3"]
                        // yields "Level 3 done".
                        text = res.getString(stringId, (Object[]) args);
                    }
                    else
                    {
                        text = res.getString(stringId);
                    }
                }
            }

            // prepare the intent
            Intent launchIntent;

            try
            {
                // first try the configured activity
                Class<?> activityClass = Class.forName(activity);
                launchIntent = new Intent(this, activityClass);
            }
            catch (ClassNotFoundException e)
            {
                // fallback to launch intent if the activity can't be found
                Log.d(TAG, "Failed to find class for activity: " + activity + ", using launch intent instead");
                launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            }

            // add deep link if supplied
            if (deepLink != null && !deepLink.isEmpty())
            {
                Log.d(TAG, "Received notification with deep link: " + deepLink);
                launchIntent.setData(Uri.parse(deepLink));
                launchIntent.setAction(Intent.ACTION_VIEW);
            }

            // Request code 0 with flags 0 returns an existing PendingIntent when one matches by
            // action, data and component, so notifications with different deep links get distinct
            // PendingIntents.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                    .setAutoCancel(autoCancel)
                    .setDefaults(defaults)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setContentInfo(badgeNumber)
                    .setContentIntent(contentIntent);

            if(small_icon != null && !small_icon.isEmpty())
            {
                // The small icon name is looked up among this package's drawable resources.
                int icon_id = res.getIdentifier(small_icon, "drawable", packageName);
                notification.setSmallIcon(icon_id);
            }
            else
            {
                Log.d(TAG, "A small icon must be specified in the AndroidManifest.xml or the notification will not be sent!!!");
            }

            if(large_icon != null && !large_icon.isEmpty())
            {
                int large_icon_id = res.getIdentifier(large_icon, "drawable", packageName);
                // The large icon is only set when the drawable exists; it is decoded into a Bitmap
                // because setLargeIcon takes one.
                if(large_icon_id != 0)
                {
                    Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, large_icon_id);
                    notification.setLargeIcon(largeIconBitmap);
                }
            }

            if(messageJson.has("sound"))
            {
                notification.setSound(new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(packageName)
                        .path("raw/" + messageJson.getString("sound"))
                        .build());
            }

            // Posting uses tag plus id, so a local and a push notification with the same id
            // coexist, while a repeat of the same tag and id replaces the earlier one.
            if(intent.getBooleanExtra(LOCAL_NOTIFICATION_EXTRA, false))
            {
                notificationManager.notify(LOCAL_NOTIFICATION_EXTRA, notificationId, notification.build());
            }
            else
            {
                notificationManager.notify("push", notificationId, notification.build());
            }
        }
        catch(Exception e)
        {
            // Every failure above ends here: it is logged and no notification is shown.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
