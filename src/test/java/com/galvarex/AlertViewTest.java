/*
 * Checks AlertView on Robolectric: each test shows a dialog with Show, presses its buttons through
 * the latest shadow dialog and reads the "object.method(index)" line that the Unity stub logged.
 * The index follows the order of Show's button arguments, not the kind of Android button, and the
 * last argument decides whether a click closes the dialog.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.galvarex.GameTestSupport.LastUnityMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest
{
	private AlertView alertView;

	@Before
	public void setUp()
	{
		GameTestSupport.LaunchGame();
		alertView = new AlertView();
		alertView.Initialise("Dialogs", "OnAlertResponse");
	}

	/**
	 * Acts on the dialog that Show created most recently, so it must come after a Show.
	 */
	private void Click(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	@Test
	public void threeButtonsClickSendsIndexAndDismisses()
	{
		alertView.Show("Save", "Save the game?", "Yes", "Later", "No", false);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alertView.IsVisible());
		assertEquals("Save", shadowOf(dialog).getTitle().toString());
		assertEquals("Save the game?", shadowOf(dialog).getMessage().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// With three buttons the third argument, "No", sits on the negative button and gives index
		// 2, while "Later" on the neutral button gives 1.
		Click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Dialogs.OnAlertResponse(2)", LastUnityMessage());
		assertFalse(alertView.IsVisible());
	}

	@Test
	public void oneAndTwoButtons()
	{
		alertView.Show("Title", "Text", "OK", null, null, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		Click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Dialogs.OnAlertResponse(0)", LastUnityMessage());

		// With two buttons the second one moves to the negative button and reports 1, and the
		// unused neutral button stays hidden.
		alertView.Show("Title", "Text", "OK", "Cancel", null, false);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		Click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Dialogs.OnAlertResponse(1)", LastUnityMessage());
		assertFalse(alertView.IsVisible());
	}

	@Test
	public void displayAlwaysKeepsItOpen()
	{
		alertView.Show("Title", "Text", "OK", "Cancel", "Help", true);

		Click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Dialogs.OnAlertResponse(1)", LastUnityMessage());
		Click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Dialogs.OnAlertResponse(2)", LastUnityMessage());
		assertTrue(alertView.IsVisible());

		alertView.Hide();
		// Running the main looper lets anything Hide queued there finish before visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alertView.IsVisible());
	}
}
