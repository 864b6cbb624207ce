/*
 * Reads, writes and removes string values in the private "nswPrefs" SharedPreferences file. Every
 * method swallows exceptions, so a failed read returns null, a missing key returns "", and a
 * failed write is silent.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.content.SharedPreferences;

final class PrefsManager {
	
	public static String readPrefs(Context context, String Key) {
		String strRet = null;
		try{
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			strRet = preferences.getString(Key, "");
		} catch(Exception e){}
		
		return strRet;
	}
	
	public static void writePrefs(Context context, String Key, String strTxt){
		try{
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(Key, strTxt);
			// commit writes synchronously, so a following readPrefs in the same process sees the
			// value.
			editor.commit();
		} catch(Exception e){}
	}
	
	public static void deletePrefs(Context context, String Key){
		try{
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(Key);
			editor.commit();
		} catch(Exception e){}
	}
	
	/**
	 * The Key argument is ignored; every entry in the file is cleared.
	 */
	public static void destroyPrefs(Context context, String Key){
		try{
			SharedPreferences preferences = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
		} catch(Exception e){}
	}
	
}
