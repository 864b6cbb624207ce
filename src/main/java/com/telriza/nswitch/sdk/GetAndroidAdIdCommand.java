/*
 * Looks up the Google Play advertising ID as a ThreadCommand and stores it as "<limit-ad-tracking
 * flag>_<id>" in NSWTrackManager and in the "GLAdvertisingID" preference, the key InstallReceiver
 * reads. If the identifier library is absent or the lookup throws, it sets an error code instead.
 */
package com.telriza.nswitch.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class GetAndroidAdIdCommand extends ThreadCommand {
	public final static int ERR_GAID_EXCEPTION = 2000;
	public final static int ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE = 2001;
	public final static int ERR_GAID_TIMEOUT = 2002;

	/**
	 * Fixed once by the constructor, so handleCommand never probes for the library again.
	 */
	boolean isGooglePlay = false;
	Context context = null;

	public GetAndroidAdIdCommand(Context ctxt) {
		context = ctxt;
		isGooglePlay = this.checkGooglePlay(ctxt);
	}

	/**
	 * Assigns the isGooglePlay field as well as returning it; a missing class is reported as
	 * false, not thrown.
	 */
	public boolean checkGooglePlay(Context ctxt) {
		try {
			Class<?> advtClass = 
				Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

			if (advtClass != null) {
				isGooglePlay = true;
			} else {
				isGooglePlay = false;
			}
		} catch (ClassNotFoundException cnfe) {
			isGooglePlay = false;
		}

		return isGooglePlay;
	}

	@Override
	public void handleCommand() {
		try {
			if (isGooglePlay) {
				AdvertisingIdClient.Info adInfo = 
					AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

				// "<limit ad tracking flag>_<advertising id>"
				String lat = adInfo.isLimitAdTrackingEnabled() ? "1" : "0";
				// A non-limited device gives "0_" followed by the ID string; a limited one gives
				// "1_" followed by it.
				String androidId = new StringBuilder(lat)
					.append("_")
					.append(adInfo.getId())
					.toString();

				NSWTrackManager.getInstance().setAdvertisingId(androidId);

				Log.d("NSW", "GAID : " + androidId);
				if (context != null) {
					PrefsManager.writePrefs(context, "GLAdvertisingID", androidId);
				}

			} else {
				errorCode = ERR_UNAVAILABLE_GOOGLE_PLAY_SERVICE;
				Log.e("NSW", "GooglePlayServices is not available");
			}
		} catch (Throwable cfe) {
			// Catches Throwable, so errors as well as exceptions from the lookup end here.
			errorCode = ERR_GAID_EXCEPTION;
			Log.e("NSW", "Get GAID Fail");
			cfe.printStackTrace();
		}

		// Reached on every path, whether the ID was stored or an error code was set.
		fire();
	}
}
