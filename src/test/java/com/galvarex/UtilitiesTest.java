/*
 * Checks Utilities against the launched game activity: finding the activity, looking up resources
 * by name, immersive mode, storage paths, the Play services check and Facebook sharing. Install
 * from GameTestSupport adds a package to the shadow package manager, which turns the installed-app
 * checks from false to true.
 */
package com.galvarex;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.galvarex.GameTestSupport.Install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
	private GalvaRexUnityActivity activity;

	@Before
	public void setUp()
	{
		activity = GameTestSupport.LaunchGame();
	}

	@Test
	public void launcherStartsTheGameActivity()
	{
		// The manifest's launcher entry resolves to the game activity, and that same instance is
		// UnityPlayer.currentActivity and what GetActivity returns.
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.galvarex");

		assertEquals(GalvaRexUnityActivity.class.getName(), launch.getComponent().getClassName());
		assertSame(activity, UnityPlayer.currentActivity);
		assertSame(activity, Utilities.GetActivity());
	}

	@Test
	public void resourcesByName()
	{
		assertEquals("GalvaRex", Utilities.GetStringResource("app_name"));
		assertNotNull(Utilities.GetDrawableResource("app_icon"));
		// Unknown names give 0 rather than an exception.
		assertEquals(0, Utilities.GetResourceId("no_such_view"));
		assertEquals(0, Utilities.GetXmlId("no_such_xml"));
	}

	@Test
	public void hideSystemUIKeepsImmersiveFlags()
	{
		View view = activity.getWindow().getDecorView();
		Utilities.HideSystemUI(activity.getWindow(), view);
		int immersive = view.getSystemUiVisibility();
		assertTrue((immersive & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		// Clearing the flags and dispatching the change, as when the system bars come back, must
		// restore the same flags, so HideSystemUI leaves something on the view that reapplies
		// them.
		view.setSystemUiVisibility(0);
		view.dispatchSystemUiVisibilityChanged(0);

		assertEquals(immersive, view.getSystemUiVisibility());
	}

	@Test
	public void storagePaths()
	{
		assertEquals(activity.getFilesDir().getAbsolutePath(), Utilities.GetInternalStoragePath(activity));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// When storage is mounted, the path is the storage root plus
		// "/Android/data/com.galvarex/files/", trailing slash included; when it is unmounted, the
		// path is an empty string.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.galvarex/files/", Utilities.GetExternalStoragePath(activity));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", Utilities.GetExternalStoragePath(activity));
	}

	@Test
	public void googlePlayServicesCheck()
	{
		// Without the com.google.android.gms package the check fails and, as a side effect, shows
		// an error dialog.
		assertFalse(Utilities.DoesGooglePlayServicesExist());
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());

		Install("com.google.android.gms");
		assertTrue(Utilities.DoesGooglePlayServicesExist());
	}

	@Test
	public void facebook()
	{
		assertFalse(ReflectionHelpers.<Boolean>callStaticMethod(Utilities.class, "IsFacebookInstalled"));
		Install("com.facebook.katana");
		assertTrue(ReflectionHelpers.<Boolean>callStaticMethod(Utilities.class, "IsFacebookInstalled"));

		ReflectionHelpers.callStaticMethod(Utilities.class, "ShareToFacebook", ClassParameter.from(String.class, "New record!"), ClassParameter.from(String.class, "/sdcard/shot.png"));

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("New record!", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/shot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
