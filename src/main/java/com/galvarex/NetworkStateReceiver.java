/*
 * Tells Unity whether the device has network connectivity, both on each connectivity broadcast and
 * on request. SetReceiverName stores the Unity object name in a static field shared by all
 * receiver instances. onReceive sends "true" or "false" to that object's
 * OnNetworkConnectivityChanged method. IsConnected is a direct query that checks only the active
 * network.
 */
package com.galvarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NetworkStateReceiver extends BroadcastReceiver 
{
	private static String receiverName;
	
	@Override
    public void onReceive(Context context, Intent intent) 
	{
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean is_connected = false; 
        
        if (manager != null)
        {
            // If the intent carries no network type, the mobile type is assumed.
            int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE);
                        
            // A type of -1 means no network type, so the per-type lookup is skipped.
            if (type != -1)
            {
            	NetworkInfo info = manager.getNetworkInfo(type);
            	
            	if (info != null)
            		is_connected = info.isConnected();
            }
            
            // Falls back to the active network, so the result is true if either the broadcast's
            // network or the active network is connected. For example, if the broadcast is about
            // Wi-Fi dropping while mobile data is active, the result is still true.
            if (!is_connected)
            {
	            NetworkInfo info = manager.getActiveNetworkInfo();
	            	          
	            if (info != null)
	            	is_connected = info.isConnected();
            }
        }	
        
        Log.d("NetworkConnectivity", "Sending: " + is_connected + " Receiver: " + receiverName);
        
        // Until SetReceiverName is called, results are only logged.
        if (receiverName != null)
        	UnityPlayer.UnitySendMessage(receiverName, "OnNetworkConnectivityChanged", is_connected ? "true" : "false");
    }
	
	static public void SetReceiverName(String _receiverName)
	{
		receiverName = _receiverName;
	}
	
	static public boolean IsConnected()
	{
		boolean is_connected = false;
		// Uses the current Unity activity's context, so the activity must already exist when this
		// is called.
		Context context = UnityPlayer.currentActivity.getBaseContext();
		
		if (context != null)
		{
	        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            	        
	        if (manager != null)
	        {
	            NetworkInfo info = manager.getActiveNetworkInfo();
	            	          
	            if (info != null)
	            	is_connected = info.isConnected();
	        }
		}
		
        return is_connected;
	}
}
