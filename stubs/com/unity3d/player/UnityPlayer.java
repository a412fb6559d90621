// Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which the game ships and this
// project can't have: it keeps the current activity and writes each message that the plug-in
// sends to a game object to the Android log, under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
