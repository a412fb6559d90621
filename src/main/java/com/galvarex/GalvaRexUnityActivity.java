/*
 * Subclasses Unity's player activity with an empty body, changing none of its behaviour.
 */
package com.galvarex;

import com.unity3d.player.UnityPlayerActivity;

public class GalvaRexUnityActivity extends UnityPlayerActivity
{
}
