package com.my.evolution;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Keeps the game's saves of the signed-in Google account: plain files in the app's files dir,
 * one folder per account (saves/<account>/<name>). The content last written or read by the game
 * is remembered, so a file changed since by something else (a copy from another device) is
 * reported when the saver binds to the account.
 */
public class GoogleGameSaver {
	private static final String TAG = "GoogleGameSaver";

	private final Activity mActivity;
	private final GameHelper mHelper;
	private final SharedPreferences mSeen;
	private UnityRequestsStub mRequestsStub;

	public GoogleGameSaver(Activity activity, GameHelper helper) {
		mActivity = activity;
		mHelper = helper;
		mSeen = activity.getSharedPreferences("google_saves_seen", Context.MODE_PRIVATE);
	}

	public void createRequestsStub() {
		mRequestsStub = new UnityRequestsStub(this);
	}

	public UnityRequestsStub getRequestsStub() {
		return mRequestsStub;
	}

	/**
	 * Binds to the signed-in account and reports each of its save files whose content the game
	 * has not seen.
	 */
	public void createGoogleApiWrapper(DriveChangeCallback cb) {
		String account = Plus.AccountApi.getAccountName(mHelper.getApiClient());
		File[] files = accountDir(account).listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			try {
				if (!file.isFile() || name.startsWith(".")) {
					continue;
				}
				if (!markSeen(account, name, Files.readAllBytes(file.toPath()))) {
					cb.onFileChanged(name);
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot read save " + name, e);
			}
		}
	}

	/** The saver opens no screens of its own, so no result belongs to it. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	synchronized boolean write(String name, String data) {
		String account = signedInAccount();
		if (account == null || !isFileName(name) || data == null) {
			return false;
		}
		try {
			File dir = accountDir(account);
			dir.mkdirs();
			byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
			File tmp = new File(dir, "." + name + ".tmp");
			Files.write(tmp.toPath(), bytes);
			Files.move(tmp.toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			markSeen(account, name, bytes);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "cannot write save " + name, e);
			return false;
		}
	}

	synchronized String read(String name) {
		String account = signedInAccount();
		if (account == null || !isFileName(name)) {
			return null;
		}
		File file = new File(accountDir(account), name);
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			markSeen(account, name, bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.i(TAG, "no save " + name + ": " + e);
			return null;
		}
	}

	/** Records bytes as the content of the file the game has seen; tells whether it already had. */
	private synchronized boolean markSeen(String account, String name, byte[] bytes) {
		String key = account + "/" + name;
		String hash = Integer.toString(Arrays.hashCode(bytes));
		boolean seen = hash.equals(mSeen.getString(key, null));
		mSeen.edit().putString(key, hash).commit();
		return seen;
	}

	private String signedInAccount() {
		try {
			return Plus.AccountApi.getAccountName(mHelper.getApiClient());
		} catch (IllegalStateException e) {
			return null;
		}
	}

	private File accountDir(String account) {
		return new File(mActivity.getFilesDir(), "saves/" + Uri.encode(account));
	}

	private static boolean isFileName(String name) {
		return name != null && name.matches("[\\w-][\\w.-]*");
	}
}
