package com.galvarex;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// The example: plays the game's part on Robolectric, calling the plug-in as the game's C# scripts do,
// and prints what comes back. Run it with: mvn test -Dtest=UnityGameExample
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
	@Test
	public void play()
	{
		// Launch first: without a current activity, Parameters gives "unknown" and "0.0.0".
		GameTestSupport.LaunchGame();
		System.out.println("App: " + Parameters.getAppName() + " " + Parameters.getBundleVersion() + " (" + Parameters.getAppShortName() + ")");
		System.out.println("Device: " + Parameters.getDevice() + ", Android " + Parameters.getSdkVersion() + ", language " + Parameters.getDefaultLanguage());
		System.out.println("Connected: " + NetworkStateReceiver.IsConnected());

		AlertView alert = new AlertView();
		alert.Initialise("GameManager", "OnAlertResponse");
		// A null third label gives two buttons. Play replies 0, so this prints
		// "GameManager.OnAlertResponse(0)" and then not visible.
		alert.Show("Welcome", "Ready to play?", "Play", "Later", null, false);
		System.out.println("Alert visible: " + alert.IsVisible());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		System.out.println("Game received: " + GameTestSupport.LastUnityMessage());
		System.out.println("Alert visible: " + alert.IsVisible());
	}
}
