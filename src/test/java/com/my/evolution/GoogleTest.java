/*
 * Drives MainActivity with Google billing and a configurable Google account through sign-in,
 * achievements, scores, cloud saves and phone-call muting. Results are checked through a Games API
 * client and through the Unity messages that UnityOut captures. Each test calls start first, which
 * loads the default StubData, writes it to a data file and builds the activity. account then edits
 * that same JSON and rewrites the file, so it only works after start.
 */
package com.my.evolution;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubdata.StubData;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
	/**
	 * Default StubData loaded by start. account changes it in place, so every later data file
	 * keeps the google billing setting too.
	 */
	private JSONObject data;

	@After
	public void tearDown() {
		// Drops the data file path set by StubDataFile.use, so the next test reads the default
		// data.
		System.clearProperty("stubs.data");
	}

	private void account(String name) throws Exception {
		data.getJSONObject("google").put("account", name);
		StubDataFile.use(data);
	}

	private MainActivity start(String name) throws Exception {
		data = StubData.get();
		data.getJSONObject("mrgs").put("billing", "google");
		account(name);
		// useSingleApk true lets the activity run without an expansion file, and setup runs
		// create, start and resume.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("useSingleApk", true)).setup().get();
		// Capture begins before the callback class name is set, so messages queued until then are
		// recorded.
		UnityOut.start();
		a.setUnityCallbackClassName("Game");
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static GoogleApiClient client(String name) {
		GoogleApiClient c = new GoogleApiClient();
		c.connect(name);
		return c;
	}

	@Test
	public void signInRunsQueuedAndNewAchievementsAndScores() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("evolution_shared_pref", 0).edit()
				.putString("last_user_account", "ann@x.com").commit();
		MainActivity a = start("");
		// No account is configured yet, so the status is 0 and Unity gets gplus=0. The achievement
		// below is unlocked while signed out.
		assertEquals(0, a.getGplusAuthorizationStatus());
		assertTrue(UnityOut.has("IOSCallSocialAuthorizationStatusChanged", "gplus=0"));
		a.unlockAchievement("early");
		// The account now equals the stored last_user_account, so signing in reaches status 2
		// without a restart message.
		account("ann@x.com");
		a.getGplusAuthorization();
		ShadowLooper.idleMainLooper();
		assertEquals(2, a.getGplusAuthorizationStatus());
		assertTrue(UnityOut.has("IOSCallSocialAuthorizationStatusChanged", "gplus=2"));
		assertFalse(UnityOut.has("IOSCallGotoStartMenu", "restart"));
		a.unlockAchievement("late");
		a.submitScore(50);
		// A fresh client for the same account reads what the activity recorded, including the
		// achievement unlocked before sign-in.
		GoogleApiClient c = client("ann@x.com");
		assertTrue(Games.Achievements.isUnlocked(c, "early"));
		assertTrue(Games.Achievements.isUnlocked(c, "late"));
		assertEquals(Long.valueOf(50), Games.Leaderboards.getScore(c, "YOUR_LEADERBOARD_ID"));
	}

	@Test
	public void changedAccountRestarts() throws Exception {
		MainActivity a = start("bob@x.com");
		assertEquals(2, a.getGplusAuthorizationStatus());
		// Request code 2001 with RESULT_RECONNECT_REQUIRED signs the player out, dropping the
		// status to 0.
		a.onActivityResult(2001, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		ShadowLooper.idleMainLooper();
		assertEquals(0, a.getGplusAuthorizationStatus());
		// Restarts capture so the checks below only see messages from the second sign-in.
		UnityOut.start();
		account("eve@x.com");
		a.getGplusAuthorization();
		ShadowLooper.idleMainLooper();
		// Signing in with a different account than before asks Unity to restart and then reports
		// status 2.
		assertTrue(UnityOut.has("IOSCallGotoStartMenu", "restart"));
		assertTrue(UnityOut.has("IOSCallSocialAuthorizationStatusChanged", "gplus=2"));
		assertEquals("eve@x.com", a.getAccountName());
	}

	@Test
	public void saveLoadAndChangedSaveReported() throws Exception {
		MainActivity a = start("cy@x.com");
		UnityRequestsStub s = a.getRequestsStub();
		assertTrue(s.save("slot1", "{\"lvl\":3}"));
		assertEquals("{\"lvl\":3}", s.load("slot1"));
		// save returns false for a slot name containing a parent-directory step, and load of an
		// unknown slot gives null.
		assertFalse(s.save("../slot1", "x"));
		assertNull(s.load("slot2"));
		// Saves live under files/saves/<account>/<slot>, with the account percent-encoded so that
		// '@' becomes %40. Writing the file here changes the save outside the game.
		File f = new File(a.getFilesDir(), "saves/cy%40x.com/slot1");
		Files.write(f.toPath(), "{\"lvl\":4}".getBytes("UTF-8"));
		// Signing in again notices the changed slot, reports it through
		// IOSCallDataInIcloudUpdated, and load then returns the new content.
		a.getGplusAuthorization();
		ShadowLooper.idleMainLooper();
		assertTrue(UnityOut.has("IOSCallDataInIcloudUpdated", "slot1"));
		assertEquals("{\"lvl\":4}", s.load("slot1"));
	}

	@Test
	public void callMutesGameSoundUntilIdle() throws Exception {
		MainActivity a = start("dan@x.com");
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		String[] states = {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE};
		boolean[] muted = {true, true, false};
		for (int i = 0; i < 3; i++) {
			a.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, states[i]));
			ShadowLooper.idleMainLooper();
			// RINGING and OFFHOOK mute the music stream and IDLE unmutes it. The state name is the
			// failure message.
			assertEquals(states[i], muted[i], am.isStreamMute(AudioManager.STREAM_MUSIC));
		}
	}
}
