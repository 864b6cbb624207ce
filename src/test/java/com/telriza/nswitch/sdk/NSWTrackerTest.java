/*
 * Drives the SDK the way an app does under Robolectric and checks each behaviour by reading the
 * query strings a local TrackingServer recorded. Every test gets a freshly started server and
 * stops it afterwards; most first call installedTracker, which delivers an install referrer
 * broadcast and then asks the NSWTrackManager singleton for a tracker. Hits arrive asynchronously,
 * so assertions poll with awaitHit, matching substrings bounded by '&' such as "&action=sign_up&",
 * so a longer value like sign_up_2 cannot match. param then pulls single raw, still-encoded values
 * out of a matched hit.
 */
package com.telriza.nswitch.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telriza.nswitch.example.ForwardReceiver;
import com.telriza.nswitch.stubs.TrackingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

/** What an app does with the SDK, as the example app joins it, read off what the server received. */
@RunWith(RobolectricTestRunner.class)
public class NSWTrackerTest {
	private static final String APP_ID = "example-app-7";

	private final Context context = RuntimeEnvironment.getApplication();
	private final TrackingServer server = new TrackingServer();

	@Before
	public void startServer() throws Exception {
		// start binds a new free port and re-points http.proxyHost and http.proxyPort, so each
		// test's SDK traffic reaches this test's server.
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Android's part: the store's install referrer broadcast, as the system sends it. */
	private void install(String referrer) {
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		// With null the intent carries no referrer extra at all, which
		// installWithoutReferrerSendsEmptyReferrer relies on.
		if (referrer != null)
			intent.putExtra("referrer", referrer);
		context.sendBroadcast(intent);
		// Running the main looper's queued work delivers the broadcast to the receivers before
		// install returns; without it no receiver would have run yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NSWTracker installedTracker() {
		install("utm_source%3Dtest");
		return NSWTrackManager.getInstance().getTracker(context, APP_ID);
	}

	private String awaitHit(String... parts) throws InterruptedException {
		// Polls a snapshot of the hits every 50 ms for up to 20 s; the sleep is the loop's update
		// step, so the first check runs at once.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (String hit : server.hits())
				if (containsAll(hit, parts))
					return hit;
		}
		// fail throws AssertionError, so the return below is never reached; it only satisfies
		// Java's rule that the method returns a value.
		fail("no hit with " + Arrays.toString(parts) + " in " + server.hits());
		return null;
	}

	/**
	 * Plain substring tests with no ordering; with no parts it returns true, so any hit matches.
	 */
	private static boolean containsAll(String hit, String... parts) {
		for (String part : parts)
			if (!hit.contains(part))
				return false;
		return true;
	}

	private static String param(String hit, String name) {
		// Takes the text after the first '?', or the whole hit when there is none since indexOf
		// gives -1, splits on '&' and returns the value still URL-encoded: for
		// "/event?sid=ab&age=3" and "sid" it gives "ab". Requiring "name=" keeps "sid" from
		// matching a pair such as "sidx=1".
		for (String pair : hit.substring(hit.indexOf('?') + 1).split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		// Null when the parameter is absent.
		return null;
	}

	@Test
	public void installSendsAppIdReferrerAndUdidAndForwards() throws Exception {
		install("utm_source%3Dstore%26utm_medium%3Dcpc");
		// The referrer is expected in the hit exactly as broadcast, still percent-encoded.
		String hit = awaitHit("/install?", "referrer=utm_source%3Dstore%26utm_medium%3Dcpc");

		SharedPreferences prefs = context.getSharedPreferences("nswPrefs", Context.MODE_PRIVATE);
		String advertisingId = prefs.getString("GLAdvertisingID", "");
		// The advertising id is expected stored as "0_" followed by a 36-character UUID.
		assertTrue(advertisingId, advertisingId.matches("0_[0-9a-f-]{36}"));
		assertEquals(APP_ID, param(hit, "appid"));
		// udid is expected as "g_" plus the MD5 of the id with its "0_" prefix removed.
		assertEquals("g_" + Utils.md5(advertisingId.substring(2)), param(hit, "udid"));
		assertEquals(Utils.encodeUrl(advertisingId), param(hit, "android_ad_id"));
		assertEquals("com.telriza.nswitch.example", param(hit, "pkg"));
		// IR_ holds the referrer decoded, so %3D and %26 come back as = and &; IRT_ only has to be
		// non-empty.
		assertEquals("utm_source=store&utm_medium=cpc", prefs.getString("IR_", ""));
		assertFalse(prefs.getString("IRT_", "").isEmpty());
		assertEquals("utm_source%3Dstore%26utm_medium%3Dcpc", ForwardReceiver.lastReferrer);
	}

	@Test
	public void installWithoutReferrerSendsEmptyReferrer() throws Exception {
		install(null);
		// The & on both sides shows referrer is present with an empty value between other
		// parameters, not missing.
		awaitHit("/install?", "&referrer=&");
	}

	@Test
	public void viewSendsTheViewOrTheContextsClass() throws Exception {
		NSWTracker tracker = installedTracker();
		// The space is expected as '+', and track() with no name falls back to the context's class
		// name, URL-encoded.
		tracker.track("Checkout Screen");
		tracker.track();
		awaitHit("/track?", "&view=Checkout+Screen&", "&appid=" + APP_ID);
		awaitHit("/track?", "&view=" + Utils.encodeUrl(context.getClass().getName()) + "&");
	}

	@Test
	public void eventSendsTheAction() throws Exception {
		installedTracker().trackEvent("add_to_cart");
		// A plain event must carry no goal parameter; trackConversion adds goal=2.
		assertFalse(awaitHit("/event?", "&action=add_to_cart&").contains("goal="));
	}

	@Test
	public void conversionSendsGoal2() throws Exception {
		installedTracker().trackConversion("sign_up");
		awaitHit("/event?", "&action=sign_up&goal=2&");
	}

	@Test
	public void purchaseSendsProductPriceAndCurrency() throws Exception {
		installedTracker().trackPurchaseEvent("gold pack", 4.99, "USD");
		// The price 4.99 is expected as written and the space in the product name as '+'.
		awaitHit("/purchase?", "&product=gold+pack&price=4.99&currency=USD&");
	}

	@Test
	public void demographicsAreStoredAndRestoredByTheNextTracker() throws Exception {
		NSWTracker first = installedTracker();
		first.setAge(42);
		first.setGenderMale();
		// Zeroing age and gender on the manager means gen=1 and age=42 in the next hit have to be
		// restored from what the first tracker stored.
		NSWTrackManager.getInstance().setAge(0);
		NSWTrackManager.getInstance().setGender(0);

		NSWTrackManager.getInstance().getTracker(context, APP_ID).trackEvent("demographics");
		awaitHit("&action=demographics&", "&gen=1&age=42&");
	}

	@Test
	public void sessionIdStaysWithinTheExpiryAndChangesAfterIt() throws Exception {
		NSWTracker tracker = installedTracker();
		// With an expiry of 1, two events sent at once share a sid, and the 2500 ms pause outlasts
		// that expiry, so the third event must get a new sid.
		tracker.setSessionExpirationTime(1);
		tracker.initSession();
		try {
			tracker.trackEvent("session_a");
			tracker.trackEvent("session_b");
			String sid = param(awaitHit("&action=session_a&"), "sid");
			assertEquals(sid, param(awaitHit("&action=session_b&"), "sid"));

			Thread.sleep(2500);
			tracker.trackEvent("session_c");
			assertNotEquals(sid, param(awaitHit("&action=session_c&"), "sid"));
		} finally {
			tracker.setSessionExpirationTime(60);
		}
	}

	@Test
	public void testModeAddsTsmd() throws Exception {
		NSWTracker tracker = installedTracker();
		tracker.trackEvent("live");
		// tsmd is absent outside test mode and, once on, is expected as the last parameter.
		assertFalse(awaitHit("&action=live&").contains("tsmd="));
		tracker.setTestMode(true);
		try {
			tracker.trackEvent("testing");
			assertTrue(awaitHit("&action=testing&").endsWith("&tsmd=1"));
		} finally {
			tracker.setTestMode(false);
		}
	}

	@Test
	public void offlineHitGoesOutWithTheNextOnlineHit() throws Exception {
		NSWTracker tracker = installedTracker();
		tracker.trackEvent("warm_up");
		// Waiting for the install and warm-up hits, plus 300 ms, lets earlier traffic finish
		// before the network is cut, so nothing in flight is mistaken for the offline hit.
		awaitHit("/install?");
		awaitHit("&action=warm_up&");
		Thread.sleep(300);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is what Utils reports as not connected with status "unknown", as
		// UtilsTest checks.
		shadowOf(cm).setActiveNetworkInfo(null);
		tracker.trackEvent("offline");
		Thread.sleep(1500);
		assertFalse(server.hits().toString().contains("&action=offline&"));

		shadowOf(cm).setActiveNetworkInfo(online);
		tracker.trackEvent("online");
		String online2 = awaitHit("&action=online&");
		// The snapshot is taken once the online hit is there; the offline hit must carry
		// net=unknown, the status when it was tracked, and come earlier in received order.
		List<String> hits = server.hits();
		String offline = awaitHit("&action=offline&");
		assertEquals("unknown", param(offline, "net"));
		assertTrue(hits.indexOf(offline) < hits.indexOf(online2));
	}

	@Test
	public void hitIsRetriedUntilTheServerAnswers() throws Exception {
		NSWTracker tracker = installedTracker();
		awaitHit("/install?");
		// The first send fails against the stopped server; start binds a new port and re-points
		// the proxy, so only a retry after the 1 s gap can reach it.
		server.stop();
		tracker.trackEvent("retried");
		Thread.sleep(1000);
		server.start();
		awaitHit("&action=retried&");
	}

	@Test
	public void hitIsRetriedWhenTheServerNeverAnswers() throws Exception {
		NSWTracker tracker = installedTracker();
		awaitHit("/install?");
		String serverPort = System.getProperty("http.proxyPort");
		// A loopback socket with backlog 1 that accepts but never replies; pointing the proxy port
		// at it makes the SDK's request connect and then hang.
		ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept gives up after 10 s if no request comes, so the test cannot block forever.
		stalled.setSoTimeout(10000);
		System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
		tracker.trackEvent("stalled");
		try (Socket held = stalled.accept()) {
			// With the stalled connection accepted and held open, the proxy goes back to the real
			// server, so the hit can only arrive through a retry on a new connection.
			System.setProperty("http.proxyPort", serverPort);
			awaitHit("&action=stalled&");
		} finally {
			stalled.close();
		}
	}

	@Test
	public void noTrackerWithoutContextOrAppId() {
		// A null context or a null app id is expected to give no tracker rather than throw.
		assertNull(NSWTrackManager.getInstance().getTracker(null, APP_ID));
		assertNull(NSWTrackManager.getInstance().getTracker(context, null));
	}
}
