/*
 * Checks MainActivity's social network bridge: sign-in and status, token, profile with caching,
 * friends list, Facebook requests, and errors for unknown networks or failed sign-in. Each test
 * starts signed out of Facebook with Unity messages captured, and expected values come from the
 * social section of StubData. Replies are compared as JSON text built by ok and err, so key order
 * must match the activity's output.
 */
package com.my.evolution;

import static org.junit.Assert.*;

import android.content.Intent;
import android.util.DisplayMetrics;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubdata.StubData;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SocialTest {
	private MainActivity a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("useSingleApk", true)).setup().get();
		UnityOut.start();
		a.setUnityCallbackClassName("Game");
		// Tests begin signed out of Facebook.
		a.logoutCurrentUser("Facebook");
	}

	private static String ok(String net, String data) throws Exception {
		// Success reply shape: socialId, then data.
		return new JSONObject().put("socialId", net).put("data", data).toString();
	}

	private static String err(String net, String action, String e) throws Exception {
		// Error reply shape: socialId, action (the Unity method that failed) and error.
		return new JSONObject().put("socialId", net).put("action", action).put("error", e).toString();
	}

	/** Data of the last message for method, or null. */
	private static String last(String method) {
		List<String> l = UnityOut.lines();
		for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).contains(" " + method + " ")) return l.get(i).substring(l.get(i).indexOf(method) + method.length() + 1);
		return null;
	}

	private void login(String net) {
		a.getSocialAuthorization(net);
		ShadowLooper.idleMainLooper();
	}

	private void call(String name, String arg) throws Exception {
		// Reflection reaches methods not callable from here. Each must take a single String.
		Method m = MainActivity.class.getDeclaredMethod(name, String.class);
		m.setAccessible(true);
		m.invoke(a, arg);
		ShadowLooper.idleMainLooper();
	}

	private static String pic(String pattern, String id, int side) {
		// For example, pattern "p/{id}/{width}x{height}" with id 7 and side 160 gives
		// "p/7/160x160".
		return pattern.replace("{id}", id).replace("{width}", "" + side).replace("{height}", "" + side);
	}

	private int side() {
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pictures are squares a third of the screen width, so a 480 px wide screen gives 160.
		return dm.widthPixels / 3;
	}

	@Test
	public void loginThenProfileFromDataThenFromCache() throws Exception {
		JSONObject fb = StubData.section("social").getJSONObject("Facebook");
		a.getSocialAuthorizationStatus("Facebook");
		// Before login the status is false.
		assertEquals(ok("Facebook", "false"), last("IOSCallNetworkAuthorizationStatus"));
		login("Facebook");
		assertEquals(ok("Facebook", "true"), last("IOSCallNetworkAuthorization"));
		a.getSocialAccessToken("Facebook");
		assertEquals(ok("Facebook", fb.getString("accessToken")), last("IOSCallNetworkAccessToken"));
		a.getSocialUserName("Facebook");
		// The name reply only arrives after the looper runs.
		ShadowLooper.idleMainLooper();
		assertEquals(ok("Facebook", fb.getString("nick")), last("IOSCallNetworkUserName"));
		// cached: answered at once, without running the looper
		a.getSocialUserId("Facebook");
		assertEquals(ok("Facebook", fb.getString("userId")), last("IOSCallNetworkUserId"));
		a.getSocialUserPicture("Facebook");
		assertEquals(ok("Facebook", pic(fb.getString("avatarUrl"), fb.getString("userId"), side())), last("IOSCallNetworkUserPicture"));
		a.logoutCurrentUser("Facebook");
		a.getSocialUserName("Facebook");
		ShadowLooper.idleMainLooper();
		// After logout the profile call fails with an error naming IOSCallNetworkUserName.
		assertTrue(last("IOSCallNetworkError").contains("IOSCallNetworkUserName"));
	}

	@Test
	public void friendsList() throws Exception {
		JSONObject fb = StubData.section("social").getJSONObject("Facebook");
		login("Facebook");
		a.getSocialFriendsList("Facebook");
		ShadowLooper.idleMainLooper();
		JSONArray want = new JSONArray(), friends = fb.getJSONArray("friends");
		assertTrue(friends.length() > 0);
		for (int i = 0; i < friends.length(); i++) {
			JSONObject f = friends.getJSONObject(i);
			// fullName is used unless it is empty or absent (optString gives ""), in which case
			// nick is used.
			String name = f.optString("fullName").isEmpty() ? f.getString("nick") : f.getString("fullName");
			want.put(new JSONObject().put("id", f.getString("userId")).put("name", name).put("pic", pic(fb.getString("avatarUrl"), f.getString("userId"), side())));
		}
		// Friends keep their stored order and carry only id, name and pic.
		assertEquals(new JSONObject().put("socialId", "Facebook").put("data", want).toString(), last("IOSCallNetworkFriendsList"));
	}

	@Test
	public void facebookRequestSentListedReadRemoved() throws Exception {
		login("Facebook");
		// Recipients form a comma list, and the reply carries requestId plus the recipients in any
		// order.
		a.sendFacebookRequest("obj7", 0, "", "u1,u2", "gift:7", "Title", "Take it");
		ShadowLooper.idleMainLooper();
		JSONObject sent = new JSONObject(last("IOSCallNetworkSendGift")).getJSONObject("data");
		String id = sent.getString("requestId");
		JSONArray users = sent.getJSONArray("userIds");
		assertEquals(new HashSet<>(Arrays.asList("u1", "u2")), new HashSet<>(Arrays.asList(users.getString(0), users.getString(1))));
		a.checkFacebookRequest();
		ShadowLooper.idleMainLooper();
		// Pending request ids come back comma separated.
		assertTrue(Arrays.asList(new JSONObject(last("IOSCallNetworkCheckGifts")).getString("data").split(",")).contains(id));
		call("getFacebookRequestData", id);
		JSONObject req = new JSONObject(last("IOSCallNetworkLoadRequest"));
		assertEquals(id, req.getString("id"));
		assertEquals("gift:7", req.getString("data"));
		assertEquals("Take it", req.getString("message"));
		// A request that is found has no status field.
		assertFalse(req.has("status"));
		call("removeFacebookRequest", id);
		assertEquals(new JSONObject().put("data", id).toString(), last("IOSCallNetworkDeleteRequest"));
		// Removing it again reports status error alongside the id.
		call("removeFacebookRequest", id);
		assertEquals(new JSONObject().put("data", id).put("status", "error").toString(), last("IOSCallNetworkDeleteRequest"));
		call("getFacebookRequestData", id);
		// Loading a removed request answers with status error only.
		assertEquals("{\"status\":\"error\"}", last("IOSCallNetworkLoadRequest"));
		a.checkFacebookRequest();
		ShadowLooper.idleMainLooper();
		assertFalse(Arrays.asList(new JSONObject(last("IOSCallNetworkCheckGifts")).getString("data").split(",")).contains(id));
		// With no recipients the send is cancelled.
		a.sendFacebookRequest("obj7", 0, "", "", "gift:7", "Title", "Take it");
		ShadowLooper.idleMainLooper();
		assertEquals("{\"status\":\"cancel\"}", last("IOSCallNetworkSendGift"));
	}

	@Test
	public void unknownNetworkAndFailedLogin() throws Exception {
		// Unknown networks are rejected at once, without running the looper.
		a.getSocialAuthorization("Twitter");
		assertTrue(UnityOut.has("IOSCallNetworkError", err("Twitter", "IOSCallNetworkAuthorization", "Invalid network")));
		// Network names are case sensitive: facebook is not Facebook.
		a.getSocialUserName("facebook");
		assertTrue(UnityOut.has("IOSCallNetworkError", err("facebook", "IOSCallNetworkUserName", "Invalid network")));
		a.getSocialFriendsList("VK");
		assertTrue(UnityOut.has("IOSCallNetworkError", err("VK", "IOSCallNetworkFriendsList", "Invalid network")));
		a.logoutCurrentUser("OK");
		// An empty social section makes the OK sign-in fail. The property is cleared in finally,
		// so a throwing call cannot leave it set.
		StubDataFile.use(new JSONObject("{\"social\":{}}"));
		try {
			login("OK");
		} finally {
			System.clearProperty("stubs.data");
		}
		JSONObject e = new JSONObject(last("IOSCallNetworkError"));
		assertEquals("IOSCallNetworkAuthorization", e.getString("action"));
		assertEquals("OK", e.getString("socialId"));
		// Only the presence of an error text is checked, not its content.
		assertFalse(e.getString("error").isEmpty());
		a.getSocialAuthorizationStatus("OK");
		// A failed login leaves the status false.
		assertEquals(ok("OK", "false"), last("IOSCallNetworkAuthorizationStatus"));
	}
}
