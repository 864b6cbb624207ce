/*
 * Checks the device description the SDK sends, in URL-encoded JSON and query-string forms, and how
 * a UDID is derived from an advertising id.
 */
package com.telriza.nswitch.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDeviceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void jsonDecodesAndParses() throws Exception {
		// getUserDeviceToJson returns the JSON URL-encoded, so it is decoded before parsing.
		JSONObject json = new JSONObject(Utils.decodeUrl(UserDevice.getUserDeviceToJson(context)));
		assertEquals("Android", json.getString("os"));
		assertEquals(Build.MODEL, json.getString("dm"));
		assertEquals(UserDevice.getAppVersion(context), json.getString("av"));
	}

	@Test
	public void uriCarriesEachFieldEncoded() {
		String uri = UserDevice.getUserDeviceToUri(context);
		// Fields are expected with dm, os, ov first, each value URL-encoded, and av as 1.0.3.
		assertTrue(uri, uri.startsWith("dm=" + Utils.encodeUrl(Build.MODEL) + "&os=Android&ov="));
		assertTrue(uri, uri.contains("&lo=" + Utils.encodeUrl(UserDevice.getLocale(context))));
		assertTrue(uri, uri.contains("&av=1.0.3&"));
		assertTrue(uri, uri.contains("&rs=" + UserDevice.getResolution(context)));
		assertTrue(uri, uri.contains("&or=0"));
	}

	@Test
	public void udidHashesThePartAfterTheLastUnderscore() {
		// Only the text after the last underscore is hashed: "0_x_abc" gives md5("abc"); an empty
		// or null id, or no context, gives "".
		assertEquals("g_" + Utils.md5("abc"), UserDevice.getDeviceUDID(context, "0_x_abc"));
		assertEquals("", UserDevice.getDeviceUDID(context, ""));
		assertEquals("", UserDevice.getDeviceUDID(context, null));
		assertEquals("", UserDevice.getDeviceUDID(null, "0_abc"));
	}
}
