package com.telriza.nswitch.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telriza.nswitch.sdk.NSWTrackManager;
import com.telriza.nswitch.sdk.NSWTracker;
import com.telriza.nswitch.stubs.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: Robolectric is the Android host, the tracking server stand-in answers the hits.
 * Android's part delivers the install referrer; the app's part creates a tracker and reports a
 * view, an event, a conversion and a purchase. Run it with: mvn -q test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

	@Test
	public void run() throws Exception {
		TrackingServer server = new TrackingServer();
		server.start();
		Context context = RuntimeEnvironment.getApplication();

		// Android's part: the store's install referrer broadcast reaches the app's receivers.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source%3Dexample%26utm_campaign%3Dlaunch");
		context.sendBroadcast(referrer);
		// Broadcasts are queued on the main looper; idling delivers the referrer before the
		// tracker is created.
		shadowOf(Looper.getMainLooper()).idle();

		// The app's part.
		NSWTracker tracker = NSWTrackManager.getInstance().getTracker(context, "example-app-7");
		tracker.setAge(31);
		tracker.setGenderFemale();
		tracker.track("MainScreen");
		tracker.trackEvent("open_menu");
		tracker.trackConversion("sign_up");
		tracker.trackPurchaseEvent("gold_pack", 4.99, "USD");

		System.out.println("Forwarded referrer: " + ForwardReceiver.lastReferrer);
		System.out.println("Hits received by the tracking server:");
		// Five hits are expected: the install and the four tracked calls. After 30 seconds,
		// whatever has come is printed, even if it is fewer.
		for (String hit : server.awaitHits(5, 30000))
			System.out.println(hit);
		server.stop();
	}
}
