// Stand-in for the Android support library's android.support.v4.content.WakefulBroadcastReceiver,
// which no reachable registry serves: starts a service under a partial wake lock that is held
// until the service hands the intent back through completeWakefulIntent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver
{
    private static final String WAKE_LOCK_EXTRA = "android.support.v4.content.wake_lock";
    private static final Map<Integer, PowerManager.WakeLock> heldWakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int lastWakeLockId;

    public static ComponentName startWakefulService(Context context, Intent intent)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galvarex:wakeful");
        synchronized (heldWakeLocks)
        {
            intent.putExtra(WAKE_LOCK_EXTRA, ++lastWakeLockId);
            heldWakeLocks.put(lastWakeLockId, wakeLock);
        }
        // Held without timeout here; the support library's lock times out after one minute.
        wakeLock.acquire();

        ComponentName service = context.startService(intent);
        if (service == null)
        {
            completeWakefulIntent(intent);
        }
        return service;
    }

    /**
     * Returns void, unlike the support library, which reports whether a lock was found.
     */
    public static void completeWakefulIntent(Intent intent)
    {
        PowerManager.WakeLock wakeLock;
        synchronized (heldWakeLocks)
        {
            wakeLock = heldWakeLocks.remove(intent.getIntExtra(WAKE_LOCK_EXTRA, 0));
        }
        if (wakeLock != null)
        {
            wakeLock.release();
        }
    }
}
