/*
 * Checks PushNotifications registration against the InstanceID and GoogleCloudMessaging stubs,
 * whose token is the stored install id, a colon and the sender id. Results reach the Unity stub as
 * "Push.OnRegistered(...)" or "Push.OnError(...)".
 */
package com.galvarex.notifications;

import android.os.Looper;

import com.galvarex.GameTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.galvarex.GameTestSupport.LastUnityMessage;
import static com.galvarex.GameTestSupport.SentMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    private static final String SENDER_ID = "123456789";

    private PushNotifications push;

    @Before
    public void setUp()
    {
        GameTestSupport.LaunchGame();
        // Each AsyncTask's background step runs at once on the calling thread, while what it posts
        // to the main looper waits until a test idles it; this is why SentMessage can still be
        // null right after RegisterDevice.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        push = new PushNotifications();
    }

    private String Registered()
    {
        String message = LastUnityMessage();
        assertTrue(message, message.startsWith("Push.OnRegistered("));
        return message;
    }

    @Test
    public void registersStoresAndRegistersAnewOnUnregisterOrNewVersion()
    {
        GameTestSupport.Install("com.google.android.gms");
        push.Initialise("Push", "OnRegistered", "OnError");

        push.RegisterDevice(SENDER_ID);
        assertNull(SentMessage()); // registers in the background
        String token = Registered();
        assertTrue(token, token.endsWith(":" + SENDER_ID + ")"));

        push.RegisterDevice(SENDER_ID);
        assertEquals(token, SentMessage()); // the stored id, at once

        // A new version code makes the stored registration stale, so registering runs again in the
        // background; the stub keeps its install id, so the new token equals the old one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.galvarex").versionCode = 2;
        push.RegisterDevice(SENDER_ID);
        assertEquals(token, SentMessage()); // nothing new yet: registering again
        assertEquals(token, Registered());

        // Unregistering deletes the stub's install id, so the next token is built on a fresh
        // random one.
        push.UnregisterDevice();
        push.RegisterDevice(SENDER_ID);
        assertNotEquals(token, Registered());
    }

    @Test
    public void registersRightAfterInitialiseOnTheGameThread() throws Exception
    {
        GameTestSupport.Install("com.google.android.gms");
        Thread game = new Thread(() ->
        {
            push.Initialise("Push", "OnRegistered", "OnError");
            push.RegisterDevice(SENDER_ID);
        });
        game.start();
        // The main looper is idled while the game thread lives, so work that the thread posts
        // there and waits for can run; a plain join could then block for good.
        do
        {
            game.join(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (game.isAlive());

        Registered();
    }

    @Test
    public void emptySenderIdEndsInError()
    {
        GameTestSupport.Install("com.google.android.gms");
        push.Initialise("Push", "OnRegistered", "OnError");

        // The stub throws IOException for an empty sender id, which ends in OnError instead of
        // OnRegistered.
        push.RegisterDevice("");

        String message = LastUnityMessage();
        assertTrue(message, message.startsWith("Push.OnError(Error during registration"));
    }

    @Test
    public void withoutPlayServicesNothingIsSent()
    {
        // Without the Play services package nothing is sent, not even an error.
        push.Initialise("Push", "OnRegistered", "OnError");

        push.RegisterDevice(SENDER_ID);

        assertNull(LastUnityMessage());
    }
}
