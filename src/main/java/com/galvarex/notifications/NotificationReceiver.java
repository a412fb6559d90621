package com.galvarex.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Hand the notification, with its extras, to the service and keep the device awake until it is posted.
        startWakefulService(context, new Intent(intent).setClass(context, NotificationIntentService.class));
    }
}
