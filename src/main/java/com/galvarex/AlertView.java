/*
 * Shows a native Android alert dialog over the Unity activity and reports which button was pressed
 * back to Unity. Initialise sets the Unity object and method that receive each button press. Show
 * then builds the dialog on the UI thread and keeps it in the shared alert field, which Hide and
 * IsVisible read. Each button sends its index as a string: "0" for the first button, "1" for the
 * second and "2" for the third. When displayAlways is set, the button listeners are replaced after
 * showing so a press reports its index but leaves the dialog open.
 */
package com.galvarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.unity3d.player.UnityPlayer;

public class AlertView 
{
	private AlertDialog alert;
	private String messageObject;
	private String responseMessage;
	
	/**
	 * Must be called before Show, because every button callback passes these two strings to
	 * UnitySendMessage as the target object and method name.
	 */
	public void Initialise (String _messageObject, String _responseMessage)
	{
		messageObject = _messageObject;
		responseMessage = _responseMessage;
	}
 	
	public void Show(final String title, final String message, final String button0, final String button1, final String button2, final boolean displayAlways)
	{
	    // Must be run in the UI thread.
	    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
	    {
	        public void run()
	        {
	    		// Hides any earlier dialog before the field is overwritten, so it does not stay on
	    		// screen with no reference to it.
	    		if (alert != null)
	    			alert.hide();	    		
	    		
	    		AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity)
	                .setTitle(title)
	                .setMessage(message)
	                .setCancelable(false)
	                .setPositiveButton(button0, new DialogInterface.OnClickListener() 
	                {
	                	@Override
	                    public void onClick(DialogInterface dialogInterface, int i) 
	                	{
	                		UnityPlayer.UnitySendMessage(messageObject, responseMessage, Integer.toString(0));
	                	         		        		
	                		if (!displayAlways)
	                			alert.dismiss();
	                    }
	                });
	    		
	    		// The button count follows which arguments are non-null: a third button adds a
	    		// neutral and a negative button, and a second button alone adds only a negative
	    		// one.
	    		if (button2 != null)
	    		{
	    			builder.setNeutralButton(button1, new DialogInterface.OnClickListener() 
	    			{
	                	@Override
	                    public void onClick(DialogInterface dialogInterface, int i) 
	                	{
	                		UnityPlayer.UnitySendMessage(messageObject, responseMessage, Integer.toString(1));
	                		
	                		if (!displayAlways)
	                			alert.dismiss();
	                    }
	                })
	                .setNegativeButton(button2, new DialogInterface.OnClickListener() 
	                {
	                	@Override
	                    public void onClick(DialogInterface dialogInterface, int i) 
	                	{
	                		UnityPlayer.UnitySendMessage(messageObject, responseMessage, Integer.toString(2));
	                		
	                		if (!displayAlways)
	                			alert.dismiss();
	                    }
	                });
	    		}
	    		else if (button1 != null)
	    		{
	    			// With two buttons the negative button takes index 1, so a "Cancel" second
	    			// button sends "1", the same value the neutral button sends in the
	    			// three-button case.
	    			builder.setNegativeButton(button1, new DialogInterface.OnClickListener() 
	    			{
	                	@Override
	                    public void onClick(DialogInterface dialogInterface, int i) 
	                	{
	                		UnityPlayer.UnitySendMessage(messageObject, responseMessage, Integer.toString(1));
	                		
	                		if (!displayAlways)
	                			alert.dismiss();
	                    }
	                });
	        	}
	    		
	    		alert = builder.create();
	    		Window window = alert.getWindow();
	                	    		
	    		// The window is shown unfocusable so that Utilities.HideSystemUI can be applied to
	    		// the window and decor view before the dialog takes focus; clearing the flag
	    		// afterwards lets the buttons receive touches.
	    		window.addFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_NOT_FOCUSABLE);
	    		alert.show();
	    		
	    		if (displayAlways) // The dialog's own button handler always dismisses it.
	    		{
	    			// getButton only returns the buttons after show(), so this must follow it; the
	    			// negative index matches the value its builder listener sends.
	    			KeepOpenOnClick(DialogInterface.BUTTON_POSITIVE, 0);
	    			KeepOpenOnClick(DialogInterface.BUTTON_NEUTRAL, 1);
	    			KeepOpenOnClick(DialogInterface.BUTTON_NEGATIVE, button2 != null ? 2 : 1);
	    		}
	    		
	    		Utilities.HideSystemUI(window, window.getDecorView());
	    		
	    		window.clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
	        }
	    });		
	}
	
	/**
	 * Replaces the button's view-level listener, which bypasses the dialog's automatic dismiss,
	 * and sends only the given index to Unity.
	 */
	private void KeepOpenOnClick(int button, final int index)
	{
		alert.getButton(button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				UnityPlayer.UnitySendMessage(messageObject, responseMessage, Integer.toString(index));
			}
		});
	}
	
	public void Hide()
	{
		// The null check runs on the calling thread, and the dismiss is posted to the UI thread.
		if (alert != null)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		    {
		        public void run()
		        {
		        	alert.dismiss();
		        }
		    });		
		}
	}
	
	/**
	 * Reads the field on the calling thread, so it can still report an older dialog if Show's
	 * posted work has not yet run.
	 */
	public boolean IsVisible()
	{
		return (alert != null && alert.isShowing());
	}
}
