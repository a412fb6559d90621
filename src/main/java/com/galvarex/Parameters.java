/*
 * Collects device, build, locale, carrier and app-package details as strings or numbers, reading
 * the app through the activity Unity currently holds. Build fields come straight from
 * android.os.Build, while the app-name and version methods fall back to fixed defaults when there
 * is no current activity or the package lookup fails. getDeviceOdin1 chains getAndroidId into a
 * SHA-1 hex digest built by SHA1 and convertToHex. IsTablet and IsLowMemory classify the device
 * from the screen configuration and from /proc/meminfo, logging each step.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

public class Parameters 
{
	/**
	 * ISO-8859-1 turns each char into exactly one byte, so in SHA1 the string length equals the
	 * byte count passed to update.
	 */
	private static final String CHAR_SET = "iso-8859-1"; 
	private static final String SHA1_ALGORITHM = "SHA-1";
	
    static public String getDevice()
    {
        return android.os.Build.MODEL + " - " + android.os.Build.DEVICE;  
    }

    static public String getModel()
    {
        return android.os.Build.MODEL;  
    }
    
    static public String getDeviceShort()
    {
    	return android.os.Build.DEVICE;
    }
    
    static public String getBrand()
    {
        return android.os.Build.BRAND;  
    }

    static public String getManufacturer()
    {
        return android.os.Build.MANUFACTURER;  
    }

    static public String getHardware()
    {
        return android.os.Build.HARDWARE;  
    }
    
    /**
     * Returns the label of the current activity, not the package, and keeps "unknown" when there
     * is no activity, no package manager or the component is not found.
     */
    static public String getAppName()
    {
    	String app_name = "unknown";
    	Activity current_activity = UnityPlayer.currentActivity;
    	
    	if (current_activity != null)
    	{
    		PackageManager pkg_man = current_activity.getBaseContext().getPackageManager();
    	    
    	    if (pkg_man != null)
    	    {
    	    	try 
    	        {
    	    	     ActivityInfo activity_info = pkg_man.getActivityInfo(current_activity.getComponentName(), 0 );
    	    	     app_name = activity_info.loadLabel(pkg_man).toString();
    	    	}
    	    	catch (PackageManager.NameNotFoundException e) 
    	    	{
    	    		Log.d("ApplicationParams", "Error getting app name: " + e.toString());
    			}	    	    	
    	    }       
    	}
    	
        return app_name;
    }
    
    /**
     * Gives the package name, or "unknown" before any activity exists.
     */
    static public String getAppShortName()
    {
    	String short_name = "unknown";
    	Activity current_activity = UnityPlayer.currentActivity;
    	
    	if (current_activity != null)
    		short_name = current_activity.getBaseContext().getPackageName();
    	
    	return short_name;
    }

    /**
     * Joins the kernel version from the JVM property with the incremental build string, separated
     * by "_".
     */
    static public String getOsVersion()
    {
        return System.getProperty("os.version") + "_" + android.os.Build.VERSION.INCREMENTAL;
    }

    static public String getSdkVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * Reads versionName of the app's own package, keeping "0.0.0" when there is no activity or the
     * lookup fails.
     */
    static public String getBundleVersion()
    {
    	String version = "0.0.0";
    	Activity current_activity = UnityPlayer.currentActivity;
    	
    	if (current_activity != null)
        {
    		try 
    		{
    			PackageInfo pinfo = current_activity.getBaseContext().getPackageManager().getPackageInfo(current_activity.getBaseContext().getPackageName(), 0);
            
    			if (pinfo != null)
    				version = pinfo.versionName;
            } 
            catch (PackageManager.NameNotFoundException e) 
    		{
    			Log.d("ApplicationParams", "Error getting bundle version: " + e.toString());
            }
    	}
        
        return version;
    }
    
    /**
     * Same lookup as getBundleVersion but returns versionCode as text, with "1" as the default.
     */
    static public String getBundleVersionInternal()
    {
    	String version = "1";
    	Activity current_activity = UnityPlayer.currentActivity;
    	
    	if (current_activity != null)
        {
    		try 
    		{
    			PackageInfo pinfo = current_activity.getBaseContext().getPackageManager().getPackageInfo(current_activity.getBaseContext().getPackageName(), 0);
            
    			if (pinfo != null)
    				version = String.valueOf(pinfo.versionCode);
            } 
            catch (PackageManager.NameNotFoundException e) 
    		{
    			Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
            }
    	}
        
        return version;
    }
    
    /**
     * Numeric form of getBundleVersionInternal, with the same default of 1.
     */
    static public int getBundleVersionInteger()
    {
    	int version = 1;
    	Activity current_activity = UnityPlayer.currentActivity;
    	
    	if (current_activity != null)
        {
    		try 
    		{
    			PackageInfo pinfo = current_activity.getBaseContext().getPackageManager().getPackageInfo(current_activity.getBaseContext().getPackageName(), 0);
            
    			if (pinfo != null)
    				version = pinfo.versionCode;
            } 
            catch (PackageManager.NameNotFoundException e) 
    		{
    			Log.d("ApplicationParams", "Error getting bundle version internal: " + e.toString());
            }
    	}
        
        return version;
    }
    
    /**
     * Returns only the country code of the default locale, such as "US", not a full locale tag.
     */
    static public String getLocale()
    {
    	Locale loc = Locale.getDefault();
    	
    	return loc.getCountry();
    }   
    
    static public String getDefaultLanguage()
    {
    	Locale loc = Locale.getDefault();
    	
    	return loc.getLanguage();
    }
    
    /**
     * There is no null check on the activity, so with no current activity the dereference throws,
     * the catch logs it and the empty string is returned.
     */
    static public String getCarrier()
    {
        String carrier = "";
        Activity activity = UnityPlayer.currentActivity;

        try 
        {
                TelephonyManager manager = (TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                
                if(manager != null) 
                {
                	// The network operator string is taken first; it is replaced by the SIM
                	// operator only on CDMA phones whose SIM is ready.
                	carrier = manager.getNetworkOperator();
                	
                    if(manager.getPhoneType()==TelephonyManager.PHONE_TYPE_CDMA && manager.getSimState()==TelephonyManager.SIM_STATE_READY)
                 		carrier = manager.getSimOperator();
                }
        }
        catch(Exception e)
        {
        	Log.d("ApplicationParams", "Error getting carrier: " + e.toString());
        }
        
        return carrier;
    }
    
    /**
     * Returns the empty string when there is no activity; if an exception is thrown after the
     * settings read, the value read so far is returned.
     */
    static public String getAndroidId()
    {
    	String android_id = "";
    	Activity activity = UnityPlayer.currentActivity;
    	
    	if (activity != null)
    	{
	    	try 
	    	{
	    		android_id = Settings.Secure.getString(activity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	    		
	    		if ("9774d56d682e549c".equals(android_id) || android_id == null) // Fall back to the device id for this shared or missing id.
	            {
	            	TelephonyManager manager = (TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	            	// getDeviceId can throw, for example without the phone-state permission; the
	            	// catch then leaves android_id as returned by the settings read.
	            	android_id = manager.getDeviceId();
	            }
	    	}
	    	catch(Exception e)
	    	{
	    		Log.d("ApplicationParams", "Error getting androidId: " + e.toString());
	    	}
    	}
    	
    	return android_id;
    }
    
    /**
     * Without a usable id the build fingerprint is returned as-is, otherwise a 40-character
     * lowercase hex SHA-1 of the id.
     */
    static public String getDeviceOdin1()
    {
    	String android_id = getAndroidId();
    	String device_id = "";
    	
    	if (android_id == null || android_id == "")
    	{
    		device_id = android.os.Build.FINGERPRINT; // Generic ID provided by OS.
    	}
    	else 
    	{
    		device_id = SHA1(android_id); // Generate the ID here.
    	}
    	
    	return device_id;
    }
    
    /**
     * On any failure the input is returned unhashed, so callers cannot tell a digest from the raw
     * value by type alone.
     */
    private static String SHA1(String value)
    {
    	try 
    	{  
	        MessageDigest md = MessageDigest.getInstance(SHA1_ALGORITHM);  
	        md.update(value.getBytes(CHAR_SET), 0, value.length());  
	        byte[] byteArray = md.digest();  
	        return convertToHex(byteArray);  
	    }  
	    catch (Exception e) 
    	{  
	    	Log.d("ApplicationParams", "Error generating generating SHA-1" + e.toString());
		}  
		    
		return value;  
    } 
    
    /**
     * Writes each byte as two lowercase hex digits, high nibble first; for example the byte 0xA3
     * gives "a3".
     */
    private static String convertToHex(byte[] data) 
    {   
    	StringBuffer buf = new StringBuffer();   
    	for (int i = 0; i < data.length; i++) 
    	{    
    		// The unsigned shift and mask give the high nibble even for negative bytes: (byte)0xA3
    		// is -93, promoted to 0xFFFFFFA3, shifted to 0x0FFFFFFA, masked to 10.
    		int halfbyte = (data[i] >>> 4) & 0x0F;  
    		int two_halfs = 0;    
	    	do 
    		{      
	    		if ((0 <= halfbyte) && (halfbyte <= 9)) 
	    			buf.append((char)('0' + halfbyte));      
	    		else 
	    			buf.append((char)('a' + (halfbyte - 10)));      
	    		
	    		halfbyte = data[i] & 0x0F;    
	    	}
	    	while(two_halfs++ < 1);   
    	}   
    	return buf.toString();  
	} 
    
    /**
     * A device counts as a tablet when its screen-size class is LARGE or above and its density is
     * higher than DENSITY_LOW; with no activity it is reported as not a tablet.
     */
    private static boolean IsTablet()
    {
    	boolean is_tablet = false;
    	Activity activity = UnityPlayer.currentActivity;
    
    	if (activity != null)
    	{
    		int deviceSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    		Log.d("ApplicationParams", "IsTablet() - deviceSize: " + deviceSize + " Configuration.SCREENLAYOUT_SIZE_LARGE: " + Configuration.SCREENLAYOUT_SIZE_LARGE);
    		is_tablet = (deviceSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    	
    		if (is_tablet)
	    	{
	    		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
	    		Log.d("ApplicationParams", "IsTablet() - DisplayMetrics.densityDpi: " + metrics.densityDpi);
	    		is_tablet = (metrics.densityDpi > DisplayMetrics.DENSITY_LOW);
	    	}
    		
    		Log.d("ApplicationParams", "IsTablet() - isTablet: " + is_tablet);
    	}
    	else 
    			Log.d("ApplicationParams", "IsTablet() - called before activity instanciated");

    	return is_tablet;
    }

    private static boolean IsLowMemory()
    {
    	// Threshold in kB, as /proc/meminfo reports them; 800000 kB is about 781 MB.
    	int MIN_LOW_MEM_KB = 800000;
    	int mem_total = 0;
    	RandomAccessFile reader = null;
    	String load;
    	boolean is_low_memory;
    	
    	try 
    	{
             reader = new RandomAccessFile("/proc/meminfo", "r");
             // The first line of /proc/meminfo is expected to read like "MemTotal:  2048000 kB",
             // which the stripping below reduces to "2048000".
             load = reader.readLine(); 
             Log.d("ApplicationParams", "IsLowMemory() - " + load);
             load = load.replace("MemTotal:", "").replace("kB", "").trim();
             try 
             { 
            	 mem_total = Integer.parseInt(load); 
             } 
             catch (NumberFormatException nfe) 
             { 
            	 Log.d("ApplicationParams", "IsLowMemory() - error parsing: " + load + " switching to low_memory");
             }
        } 
    	catch (IOException ex) 
        {
             ex.printStackTrace();
        }
    	
    	// mem_total stays 0 when parsing or reading fails, so any failure reports low memory;
    	// 2048000 kB would report false.
    	is_low_memory = mem_total < MIN_LOW_MEM_KB;
    	Log.d("ApplicationParams", "IsLowMemory() - is_low_memory: " + is_low_memory);
    	
    	return is_low_memory;
    }
}
