/*
 * Checks NetworkStateReceiver by sending a connectivity broadcast from the launched game, then
 * reading both the message logged by the Unity stub and IsConnected. The receiver's name is
 * static, so setUp sets it again before each test.
 */
package com.galvarex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.galvarex.GameTestSupport.LastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest
{
	private Context context;

	@Before
	public void setUp()
	{
		context = GameTestSupport.LaunchGame();
		NetworkStateReceiver.SetReceiverName("Network");
	}

	private void BroadcastConnectivityChange()
	{
		// The intent names only the Wi-Fi type. The disconnected test changes nothing but the
		// ConnectivityManager shadow and gets false, so the outcome comes from that state.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
	}

	@Test
	public void connected()
	{
		BroadcastConnectivityChange();

		assertEquals("Network.OnNetworkConnectivityChanged(true)", LastUnityMessage());
		assertTrue(NetworkStateReceiver.IsConnected());
	}

	@Test
	public void disconnected()
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Now both the Wi-Fi entry and the active network show no connection.
		shadowOf(manager).setActiveNetworkInfo(null);

		BroadcastConnectivityChange();

		assertEquals("Network.OnNetworkConnectivityChanged(false)", LastUnityMessage());
		assertFalse(NetworkStateReceiver.IsConnected());
	}

	@Test
	public void noReceiverNameSendsNothing()
	{
		// A null name makes the receiver send nothing, so no "Unity" log line exists and
		// LastUnityMessage returns null.
		NetworkStateReceiver.SetReceiverName(null);

		BroadcastConnectivityChange();

		assertNull(LastUnityMessage());
	}
}
