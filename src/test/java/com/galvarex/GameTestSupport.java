package com.galvarex;

import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

// Plays the game's side for the tests: launches its activity, installs other apps and reads what the game's objects receive.
public final class GameTestSupport
{
	public static GalvaRexUnityActivity LaunchGame()
	{
		// setup() takes the activity through create, start and resume, so it is the current,
		// showing one.
		return Robolectric.buildActivity(GalvaRexUnityActivity.class).setup().get();
	}

	public static void Install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	public static String LastUnityMessage()
	{
		// Idles the main looper first, so replies queued there are logged before reading.
		shadowOf(Looper.getMainLooper()).idle();
		return SentMessage();
	}

	// What the game has received so far, without running what is queued on the main thread.
	public static String SentMessage()
	{
		// A message counts as received once logged under the tag "Unity". The result is null when
		// none was.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}
}
