/*
 * Pins Utils' hashes, URL coding, network status and text helpers to fixed outputs, using
 * Robolectric's ConnectivityManager shadow to switch the active network.
 */
package com.telriza.nswitch.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void hashesMatchKnownDigests() {
		// MD5 and SHA-1 come back as lowercase hex, while the FNV hashes come back as unsigned
		// decimal strings, so fnv32 spans 0 to 4294967295.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1("abc"));
		// FNV-1a: the empty string gives the offset basis.
		assertEquals("2166136261", Utils.fnv32(""));
		assertEquals("3826002220", Utils.fnv32("a"));
		assertEquals("14695981039346656037", Utils.fnv64(""));
		assertEquals("12638187200555641996", Utils.fnv64("a"));
	}

	@Test
	public void urlCodingGivesEmptyForNullOrEmptyAndRoundTrips() {
		assertEquals("", Utils.encodeUrl(null));
		assertEquals("", Utils.encodeUrl(""));
		assertEquals("", Utils.decodeUrl(null));
		assertEquals("", Utils.decodeUrl(""));
		// Spaces become '+', '=' and '&' become %3D and %26, as in form encoding, and decoding
		// reverses it.
		assertEquals("a+b%3Dc%26d", Utils.encodeUrl("a b=c&d"));
		assertEquals("a b=c&d", Utils.decodeUrl("a+b%3Dc%26d"));
	}

	@Test
	public void networkStatusFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only a connected network counts: connected Wi-Fi gives true and "wifi", while a
		// disconnected mobile network or no network at all gives false and "unknown".
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Utils.isNetworkConnected(context));
		assertEquals("wifi", Utils.getNetworkStatus(context));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Utils.isNetworkConnected(context));
		assertEquals("unknown", Utils.getNetworkStatus(context));

		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Utils.isNetworkConnected(context));
		assertEquals("unknown", Utils.getNetworkStatus(context));
	}

	@Test
	public void textHelpers() {
		// Leading and trailing whitespace are dropped and each inner space or tab becomes '_'.
		assertEquals("a_b_c", Utils.whiteToUnderbar(" a b\tc "));
		assertTrue(Utils.getDateNow("yyyyMMddHHmmss").matches("\\d{14}"));
		// A null pattern gives "" rather than throwing.
		assertEquals("", Utils.getDateNow(null));
	}
}
