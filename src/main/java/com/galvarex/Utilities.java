/*
 * Static helpers that act on Unity's current activity: they check Google Play Services, look up
 * app resources by name, set fullscreen or immersive display, report storage paths and share to a
 * Facebook app through an intent. Each resource helper resolves a name to an id with getIdentifier
 * in the app's own package and then loads or finds the item with that id. The storage helpers take
 * the activity as an argument, while the other helpers read it from UnityPlayer.currentActivity.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Utilities 
{
	/**
	 * Request code passed to the Play Services error dialog so its result can be recognised.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "UnityUtilities";
	
	/**
	 * Casting means this throws ClassCastException if the current activity is of another type.
	 */
	static public GalvaRexUnityActivity GetActivity()
	{
		return (GalvaRexUnityActivity) UnityPlayer.currentActivity;
	}
	
	/**
	 * Returns true only for SUCCESS; a user-recoverable error also opens a dialog, but still
	 * returns false for this call.
	 */
	static public boolean DoesGooglePlayServicesExist()
	{
		boolean exists = false;
		int error_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity.getApplicationContext());
		
		if (error_code != ConnectionResult.SUCCESS) 
		{    
			if (GooglePlayServicesUtil.isUserRecoverableError(error_code)) // Show error pop up.
		    {
		    	GooglePlayServicesUtil.getErrorDialog(error_code, UnityPlayer.currentActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		    }
		    else 
		    {
		        Log.i(TAG, "This device does not support Google Play Services.");
		    }

		    exists = false; 
		} 
		else 
		{
		    exists = true;
		}

		return exists;
	}
	
	/**
	 * getIdentifier returns 0 for an unknown name, and loading id 0 makes getString throw
	 * Resources.NotFoundException; the other loaders below behave the same way.
	 */
	static public String GetStringResource(String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		int resourceId = res.getIdentifier(_resourceId, "string", UnityPlayer.currentActivity.getPackageName());
		return res.getString(resourceId);
	}
	
	static public Drawable GetDrawableResource(String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		int resourceId = res.getIdentifier(_resourceId, "drawable", UnityPlayer.currentActivity.getPackageName());
		return res.getDrawable(resourceId);
	}
	
	static public int GetIntResource(String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		int resourceId = res.getIdentifier(_resourceId, "integer", UnityPlayer.currentActivity.getPackageName());
		return res.getInteger(resourceId);
	}
	
	static public int GetColorResource(String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		int resourceId = res.getIdentifier(_resourceId, "color", UnityPlayer.currentActivity.getPackageName());
		return res.getColor(resourceId);
	}
	
	/**
	 * Inflates without attaching to _group, which only supplies layout parameters; the caller must
	 * add the view itself.
	 */
	static public View GetLayoutResource(LayoutInflater _inflater, ViewGroup _group, String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		int resourceId = res.getIdentifier(_resourceId, "layout", UnityPlayer.currentActivity.getPackageName());
		return _inflater.inflate(resourceId, _group, false);
	}
	
	/**
	 * Returns null from findViewById when the name resolves to no view under _parent.
	 */
	static public View GetChildView(View _parent, String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		int resourceId = res.getIdentifier(_resourceId, "id", UnityPlayer.currentActivity.getPackageName());
		return _parent.findViewById(resourceId);
	}
	
	/**
	 * Returns 0 rather than throwing when the name is unknown, as does GetXmlId.
	 */
	static public int GetResourceId(String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		return res.getIdentifier(_resourceId, "id", UnityPlayer.currentActivity.getPackageName());
	}
	
	static public int GetXmlId(String _resourceId)
	{
		Resources res = UnityPlayer.currentActivity.getResources();
		return res.getIdentifier(_resourceId, "xml", UnityPlayer.currentActivity.getPackageName());
	}
	
	/**
	 * From KitKat on, sets immersive sticky flags on the view; older versions only get the
	 * fullscreen window flag.
	 */
	static public void HideSystemUI(Window _window, View _view)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) 
		{
			int uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			_view.setSystemUiVisibility(uiVisibilityFlags);
										
			// Keep it hidden.
			_view.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() 
			{				
				int uiVisibilityFlags;
				View view;
				@Override
			    public void onSystemUiVisibilityChange(int visibility) 
			    {
					this.view.setSystemUiVisibility(this.uiVisibilityFlags);
				}
				
				// Anonymous classes cannot take constructor arguments, so init stores the view and
				// flags and returns this for use in the same expression.
				public View.OnSystemUiVisibilityChangeListener init(View _view, int _flags)
				{
					this.view = _view;
					this.uiVisibilityFlags = _flags;
					return this;
				}
			}.init(_view, uiVisibilityFlags));
		}
		else 
		{
		    _window.addFlags( LayoutParams.FLAG_FULLSCREEN );
		}		
	}
	
	static public void SetStandardResolution(Window _window)
	{
		LayoutParams params = _window.getAttributes();
			
		Point size = new Point();
		_window.getWindowManager().getDefaultDisplay().getSize(size);
		
		boolean is_portrait = size.y > size.x;
	}

	/**
	 * Only Error is caught, not Exception, and an empty string is returned in that case.
	 */
	static public String GetInternalStoragePath(Activity pActivity)
	{
		String path = "";
		try
		{
			path = pActivity.getApplicationContext().getFilesDir().getAbsolutePath();
		}
		catch (Error e)
		{
			Log.i("GetLocalPath: ", " Error");
		}
		return path;
	}
		
	static public String GetExternalStoragePath(Activity pActivity)
	{
		String path = "";
		try
		{
			String state = Environment.getExternalStorageState();
			
			// Read-only media still yields a path, so writing to the result may fail; other states
			// return the empty string.
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			{
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (path.length() > 0)
				{
					// Builds "<storage root>/Android/data/<package>/files/" with a trailing slash.
					path = path + "/Android/data/" + pActivity.getApplicationContext().getPackageName() + "/files/"; 
				}
			}
		}
		catch (Error e)
		{
			Log.i("GetExternalPath:",  " Error");
			path = "";
		}
		return path;	
	}

	/**
	 * Either of the two package names counts as installed.
	 */
	private static boolean IsFacebookInstalled()
	{
	    boolean installed = false;
	    if (isAppInstalled("com.facebook.android")||(isAppInstalled("com.facebook.katana")))
	    {
	        installed = true;
	    }
	    
	    return installed;
	}

	private static boolean isAppInstalled(String packageName)
	{
	    boolean installed = false;
	    try
	    {
	    	// getApplicationInfo throws NameNotFoundException for an absent package, which is how
	    	// absence is detected.
	    	GetActivity().getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
	        installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        installed = false;
	    }
	    
	    return installed;
	}

	private static void ShareToFacebook(String text, String imagePath)
	{
		try
		{  
		    List<Intent> targetedShareIntents = new ArrayList<Intent>();
		    Intent facebookIntent = new Intent(Intent.ACTION_SEND);
		    facebookIntent.putExtra(Intent.EXTRA_TEXT, text);
		    facebookIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
			facebookIntent.setType("image/png");
		    facebookIntent.setPackage("com.facebook.katana");
		    targetedShareIntents.add(facebookIntent);
		    // The single intent is removed to serve as the chooser's base, leaving the list empty,
		    // so EXTRA_INITIAL_INTENTS adds no further targets.
		    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		    GetActivity().startActivity(chooserIntent);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
}
