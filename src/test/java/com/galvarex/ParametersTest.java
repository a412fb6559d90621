/*
 * Checks the static getters of Parameters against the launched activity, Robolectric's Build
 * values and the app's manifest and resources, and reaches the private IsTablet and IsLowMemory
 * helpers by reflection.
 */
package com.galvarex;

import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest
{
	@Before
	public void setUp()
	{
		GameTestSupport.LaunchGame();
	}

	/**
	 * The result is unboxed to boolean, so the named method must take no arguments and return a
	 * boolean.
	 */
	private static boolean CallPrivate(String method)
	{
		return ReflectionHelpers.callStaticMethod(Parameters.class, method);
	}

	@Test
	public void deviceAndManifestValues()
	{
		assertEquals(Build.MODEL + " - " + Build.DEVICE, Parameters.getDevice());
		assertEquals("GalvaRex", Parameters.getAppName());
		assertEquals("com.galvarex", Parameters.getAppShortName());
		assertEquals("1.0", Parameters.getBundleVersion());
		assertEquals("1", Parameters.getBundleVersionInternal());
		assertEquals(1, Parameters.getBundleVersionInteger());
		assertEquals(Build.VERSION.RELEASE, Parameters.getSdkVersion());
	}

	@Test
	public void withoutActivity()
	{
		// With no current activity each getter falls back instead of failing, to "unknown",
		// "0.0.0", an empty string or false; setUp relaunches the game, so later tests get the
		// activity back.
		UnityPlayer.currentActivity = null;

		assertEquals("unknown", Parameters.getAppName());
		assertEquals("unknown", Parameters.getAppShortName());
		assertEquals("0.0.0", Parameters.getBundleVersion());
		assertEquals("", Parameters.getCarrier());
		assertEquals("", Parameters.getAndroidId());
		assertFalse(CallPrivate("IsTablet"));
	}

	@Test
	public void deviceOdin1HashesTheAndroidId()
	{
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc");

		assertEquals("abc", Parameters.getAndroidId());
		// The 40-hex-digit value is the hash that getDeviceOdin1 makes of the id "abc", while
		// getAndroidId returns the id unchanged.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Parameters.getDeviceOdin1());
	}

	@Test
	public void deviceOdin1FallsBackToTheFingerprint()
	{
		// With no Android id the build fingerprint is returned as it is, unhashed.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);

		assertEquals(Build.FINGERPRINT, Parameters.getDeviceOdin1());
	}

	@Test
	public void tabletFromScreenLayoutAndDensity()
	{
		assertFalse(CallPrivate("IsTablet"));

		// The game is relaunched after each qualifier change so that Parameters reads an activity
		// with the new configuration; xlarge with mdpi counts as a tablet and xlarge with ldpi
		// does not, so density matters as well as size.
		RuntimeEnvironment.setQualifiers("xlarge-mdpi");
		GameTestSupport.LaunchGame();
		assertTrue(CallPrivate("IsTablet"));

		RuntimeEnvironment.setQualifiers("xlarge-ldpi");
		GameTestSupport.LaunchGame();
		assertFalse(CallPrivate("IsTablet"));
	}

	@Test
	public void lowMemoryFromMeminfo()
	{
		// The machines that run this have far more than 800 MB.
		assertFalse(CallPrivate("IsLowMemory"));
	}
}
