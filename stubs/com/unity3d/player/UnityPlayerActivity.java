// Stand-in for Unity's engine activity (com.unity3d.player.UnityPlayerActivity): a plain
// Activity that, as the engine's player does, makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Unity's activity also creates a UnityPlayer view, which this stub does not.
        UnityPlayer.currentActivity = this;
    }
}
