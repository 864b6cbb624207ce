/*
 * Static helpers that read build fields, display, telephony, locale and package info and put them
 * into one of two payloads. The JSON form builds the whole object and URL-encodes it as one
 * string. The query form encodes each value separately with Utils.encodeUrl. Every method that
 * takes a context returns "" when it is null.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class UserDevice {
	
    /**
     * A null or empty advertising id gives "", as does a null context even when an id is given.
     */
    public static String getDeviceUDID(Context context, String advertisingId) {
    	
    	String device_id = "";

		if (context == null) return "";

		if(advertisingId != null && advertisingId.length() > 0){
			// Only the part after the last underscore is hashed: "x_y_z" hashes "z", and an id
			// with no underscore is hashed whole.
			String[] spl = advertisingId.split("_");
			device_id += Utils.md5(spl[spl.length - 1]);
		}

		if (device_id.length() > 0) {
			// Prefixed only when a hash was produced, so callers can test for "".
			device_id = "g_" + device_id;
		} 
		
    	return device_id;
    }
	
	public static String getOS(){
		return "Android";
	}
	
	public static String getOSVersion(){
		return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceModel(){
		return Build.MODEL;
	}
	
	public static String getResolution(Context context){
		if (context == null) return "";

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// Gives width by height in pixels, for example "1080x1920".
			return metrics.widthPixels + "x" + metrics.heightPixels;
		}
		else return "";
	}
	
	public static String getCarrier(Context context){
		if (context == null) return "";

		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkOperatorName();
	}
	
	public static String getLocale(Context context){
		if (context == null) return "";

		Locale locale = Locale.getDefault();
		// Language and country joined by an underscore, for example "en_US"; the context is only
		// checked for null.
		return locale.getLanguage() + "_" + locale.getCountry();
	}
	
	public static String getAppVersion(Context context) {
		if (context == null) return "";

		// Kept when the package lookup fails.
		String appVersion = "1.0";         // cannot be resolved. Default to 1.0
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		              // app package name cannot be found
		}
		return appVersion;
	}
	
	public static String getOrientation(Context context) {
		if (context == null) return "";

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Devices older than Froyo only offer getOrientation; newer ones use getRotation.
		int orientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? display.getOrientation() : display.getRotation();
		switch(orientation) {
			case Surface.ROTATION_0:
				// 0 and 180 degrees map to "0", 90 and 270 to "1", and any other value to "".
				return "0";
	
			case Surface.ROTATION_90:
				return "1";
	
			case Surface.ROTATION_180:
				return "0";
	
			case Surface.ROTATION_270:
				return "1";
		}
		return "";
	}
	
	public static boolean isEmulator(){
		// All three fields must match, so a device with only some generic values is not flagged.
		return Build.BOARD.equals("unknown")
				&& Build.DEVICE.equals("generic")
				&& Build.BRAND.equals("generic");
	}
	
	public static String getUserDeviceToJson(Context context) {
		if (context == null) return "";

		String strPack = "{";
		strPack += "\"dm\":\"" + getDeviceModel() + "\"";
		strPack += ",\"os\":\"" + getOS() + "\"";
		strPack += ",\"ov\":\"" + getOSVersion() + "\"";
		strPack += ",\"cr\":\"" + getCarrier(context) + "\"";
		strPack += ",\"rs\":\"" + getResolution(context) + "\"";
		strPack += ",\"lo\":\"" + getLocale(context) + "\"";
		strPack += ",\"av\":\"" + getAppVersion(context) + "\"";
		strPack += ",\"or\":\"" + getOrientation(context) + "\"";
		// The em field appears only on emulators and is absent otherwise.
		if(isEmulator())
			strPack += ",\"em\":\"1\"";
		strPack += "}";
		
		try {
			// If UTF-8 is unsupported, the unencoded JSON is returned.
			strPack = URLEncoder.encode(strPack, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return strPack;
	}

	public static String getUserDeviceToUri(Context context) {
		if (context == null) return "";

		String strPack = "";
		strPack += "dm=" + Utils.encodeUrl(getDeviceModel());
		strPack += "&os=" + Utils.encodeUrl(getOS());
		strPack += "&ov=" + Utils.encodeUrl(getOSVersion());
		strPack += "&cr=" + Utils.encodeUrl(getCarrier(context));
		strPack += "&rs=" + Utils.encodeUrl(getResolution(context));
		strPack += "&lo=" + Utils.encodeUrl(getLocale(context));
		strPack += "&av=" + Utils.encodeUrl(getAppVersion(context));
		strPack += "&or=" + Utils.encodeUrl(getOrientation(context));
		// As in the JSON form, em=1 is appended only for emulators.
		if(isEmulator())
			strPack += "&em=1";
		
		return strPack;
	}
}
