/*
 * Stand-in for Google Play services' advertising id client, which is served only as an Android
 * .aar and answers only through the Play services app on a device. It holds just what the SDK
 * calls: one random id (a UUID) for the whole process, with ad tracking not limited. It is
 * compiled for the build and the tests only and is not part of the SDK's jar.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info processInfo = new Info(UUID.randomUUID().toString(), false);

	/**
	 * Never throws here; Play services throws on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return processInfo;
	}

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
