package com.telriza.nswitch.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The example app's own install receiver: the SDK's InstallReceiver hands the referrer broadcast
 * on to it, as the manifest's ForwardInstallReceiver meta-data names it.
 */
public class ForwardReceiver extends BroadcastReceiver {
	/**
	 * Written by onReceive and read by the example and the tests after the broadcast.
	 */
	public static volatile String lastReferrer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept as received, still URL-encoded; null when the broadcast has no referrer extra.
		lastReferrer = intent.getStringExtra("referrer");
	}
}
