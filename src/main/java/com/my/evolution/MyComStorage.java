package com.my.evolution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The game's my.com storage on this device. Its token is refreshed off the UI thread when the
 * storage is created: a missing token, or one older than a day, is replaced. Social networks are
 * linked to the current token; link answers come on the main thread, after the refresh.
 */
public class MyComStorage {
	private static final String TAG = "MyComStorage";
	private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;
	private static final int ERROR_NO_NETWORK = 1;
	private static final int ERROR_NO_TOKEN = 2;

	public interface LinkCallback {
		void onError(String network, String description, int code);

		void onLink(String network);
	}

	private final SharedPreferences mPrefs;
	// One background thread for all storage work, in order: a link waits for the token refresh.
	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "MyComStorage");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler mMain = new Handler(Looper.getMainLooper());

	public MyComStorage() {
		mPrefs = UnityPlayer.currentActivity.getApplicationContext()
				.getSharedPreferences("mycom_storage", Context.MODE_PRIVATE);
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				refreshToken();
			}
		});
	}

	private void refreshToken() {
		long now = System.currentTimeMillis();
		long age = now - mPrefs.getLong("token_time", 0);
		if (mPrefs.getString("token", null) != null && age >= 0 && age < TOKEN_LIFETIME_MS) {
			return;
		}
		boolean saved = mPrefs.edit().putString("token", UUID.randomUUID().toString())
				.putLong("token_time", now).commit();
		Log.i(TAG, "token refreshed: " + saved);
	}

	public void linkSocial(final String network, final LinkCallback cb) {
		sWorker.execute(new Runnable() {
			@Override
			public void run() {
				String token = mPrefs.getString("token", null);
				final String error;
				final int code;
				if (TextUtils.isEmpty(network)) {
					error = "no social network given";
					code = ERROR_NO_NETWORK;
				} else if (token == null) {
					error = "storage token is not available";
					code = ERROR_NO_TOKEN;
				} else if (!mPrefs.edit().putString("link." + network, token).commit()) {
					error = "link could not be stored";
					code = ERROR_NO_TOKEN;
				} else {
					error = null;
					code = 0;
				}
				mMain.post(new Runnable() {
					@Override
					public void run() {
						if (error == null) {
							cb.onLink(network);
						} else {
							cb.onError(network, error, code);
						}
					}
				});
			}
		});
	}
}
