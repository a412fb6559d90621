/*
 * Java side of Unity push registration. Initialise stores the Unity object and callback method
 * names and builds the GoogleCloudMessaging instance on the UI thread, waiting until that is done.
 * Initialise must run before RegisterDevice or UnregisterDevice, because both check that instance.
 * RegisterDevice reports a cached token when one is stored for the current app version; otherwise
 * it fetches one in the background with retries, then caches it and reports success or error
 * through UnitySendMessage. UnregisterDevice clears the cached token.
 */
package com.galvarex.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.galvarex.Parameters;
import com.galvarex.Utilities;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.concurrent.FutureTask;

public class PushNotifications
{
    private final static String TAG = "UnityPushNotifications";

    /**
     * Stays null before Initialise or when Google Play Services is missing; each public method
     * checks it.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Written on the AsyncTask worker thread and read in onPostExecute on the UI thread.
     */
    private String registrationId;
    private String senderId;

    /**
     * Receives UnitySendMessage callbacks and also names the SharedPreferences file.
     */
    private String unityObject;

    private String onRegisteredMessage;
    private String onErrorMessage;
    private static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Always returns true; a missing Play Services install shows up only as a null gcm.
     */
    public boolean Initialise(String unityObject, String onRegisteredMessage, String onErrorMessage)
    {
        this.unityObject = unityObject;
        this.onRegisteredMessage = onRegisteredMessage;
        this.onErrorMessage = onErrorMessage;

        // The Runnable is wrapped with a null result, so get() below serves only to wait for
        // completion.
        FutureTask<Void> initialised = new FutureTask<Void>(new Runnable()
        {
            public void run()
            {
                if (Utilities.DoesGooglePlayServicesExist())
                {
                    gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity.getApplicationContext());
                }
            }
        }, null);
        UnityPlayer.currentActivity.runOnUiThread(initialised);

        try
        {
            initialised.get(); // RegisterDevice may follow at once on the game's thread
        }
        catch (Exception e)
        {
            // Errors are only logged; the method still reports success.
            Log.e(TAG, "Error while initialising: " + e.getMessage());
        }

        return true;
    }

    public void RegisterDevice(String projectId)
    {
        this.senderId = projectId;

        Log.d(TAG, "Registering for Push Notifications using id: " + senderId);

        if (gcm != null)
        {
            registrationId = getRegistrationId();

            // Empty means either no token is stored or it was stored under another app version.
            if (registrationId.isEmpty())
            {
                registerInBackground();
            }
            else
            {
                // A valid cached token is reported at once, with no network call.
                UnityPlayer.UnitySendMessage(unityObject, onRegisteredMessage, registrationId);
            }
        }
        else
        {
            Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
        }
    }

    public void UnregisterDevice()
    {
        if (gcm != null)
        {
            try
            {
                gcm.unregister();

                // An empty token is saved with the current version, which getRegistrationId then
                // treats as absent.
                registrationId = "";
                storeRegistrationId();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Error while unregistering: " + e.getMessage());
            }
        }
        else
        {
            Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
        }
    }

    private String getRegistrationId()
    {
        SharedPreferences preferences = getGCMPreferences();
        String registrationId = preferences.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty())
        {
            Log.d(TAG, "No registration id");
            registrationId = "";
        }
        else
        {
            // check if the app had changed version since the last registration
            int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = Parameters.getBundleVersionInteger();

            if (registeredVersion != currentVersion)
            {
                Log.d(TAG, "App version changed; Registering new id");
                registrationId = "";
            }
        }

        return registrationId;
    }

    private void storeRegistrationId()
    {
        Log.d(TAG, "Saving registration");

        SharedPreferences preferences = getGCMPreferences();
        int appVersion = Parameters.getBundleVersionInteger();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString(PROPERTY_REG_ID, registrationId);
        // commit writes synchronously, so the token is on disk before Unity is notified.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences() {
        // Preferences are keyed by unityObject, so each Unity object name keeps its own
        // registration.
        return UnityPlayer.currentActivity.getSharedPreferences(unityObject, Context.MODE_PRIVATE);
    }

    private void registerInBackground()
    {
        // The AsyncTask is created and started on the UI thread, so onPostExecute runs there.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // register on a background thread if a GoogleCloudMessaging instance is available
                new AsyncTask<Void, Void, String>()
                {
                    @Override
                    protected String doInBackground(Void... params)
                    {
                        String msg;

                        if(gcm != null)
                        {
                            registrationId = "";

                            // Up to 5 attempts with sleeps of 1000, 2000, 4000 and 8000 ms between
                            // them, about 15 s of waiting at most.
                            int maxAttempts = 5;
                            int currentAttempt = 1;
                            int sleepTime = 1000;
                            while (true)
                            {
                                try
                                {
                                    Log.d(TAG, "Registering device with Google Cloud Messaging. Attempt "+currentAttempt);
                                    InstanceID instanceID = InstanceID.getInstance(UnityPlayer.currentActivity.getApplicationContext());
                                    // getToken blocks on the network; an IOException only sets the
                                    // error message and the loop retries.
                                    registrationId = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                                    msg = "Device Registered: " + registrationId;
                                }
                                catch (IOException ex)
                                {
                                    msg = "Error during registration: " + ex.getMessage();
                                }

                                // Stops on a non-empty token or after the fifth attempt, returning
                                // the last attempt's message.
                                if (!registrationId.isEmpty() || currentAttempt==maxAttempts) {
                                    return msg;
                                }

                                try
                                {
                                    Thread.sleep(sleepTime);
                                }
                                catch(InterruptedException e)
                                {
                                    // Restores the interrupt flag; the loop still moves on to the
                                    // next attempt.
                                    Thread.currentThread().interrupt();
                                }

                                sleepTime *= 2; // exponential backoff
                                currentAttempt++;
                            }
                        }
                        else
                        {
                            msg = "No Google Cloud Messaging Instance";
                        }

                        return msg;
                    }

                    @Override
                    protected void onPostExecute(String msg)
                    {
                        Log.d(TAG, msg);
                        // Success is decided by the token, not the message; the message goes to
                        // Unity only on failure.
                        if (!registrationId.isEmpty())
                        {
                            storeRegistrationId();
                            UnityPlayer.UnitySendMessage(unityObject, onRegisteredMessage, registrationId);
                        }
                        else
                        {
                            UnityPlayer.UnitySendMessage(unityObject, onErrorMessage, msg);
                        }
                    }
                }.execute(null, null, null);
            }
        });
    }

}
