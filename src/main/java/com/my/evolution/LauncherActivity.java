package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import custom.downloader.SimpleDownloaderActivity;
import global.utility.AppUtility;

import java.io.File;

/**
 * Entry point: opens the game when the expansion files are in place (or the build is a single
 * APK), otherwise the downloader, and checks again when the downloader ends.
 */
public class LauncherActivity extends Activity {
	private static final String TAG = "EvoLauncherActivity";
	private static final int REQUEST_DOWNLOAD = 1;

	private boolean mUseSingleApk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUseSingleApk = getResources().getBoolean(
				AppUtility.getResourceIdentifier(this, "useSingleApk", "bool"));
		Log.i(TAG, "onCreate, useSingleApk: " + mUseSingleApk);

		if (mUseSingleApk || isMainObbPresent()) {
			startGame();
		} else {
			startActivityForResult(new Intent(this, SimpleDownloaderActivity.class), REQUEST_DOWNLOAD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_DOWNLOAD) {
			return;
		}
		if (isMainObbPresent()) {
			startGame();
		} else {
			Log.i(TAG, "expansion file still missing");
			finish();
		}
	}

	private boolean isMainObbPresent() {
		String mainPath = AppUtility.getMainObbPath(this);
		return mainPath != null && new File(mainPath).exists();
	}

	private void startGame() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("useSingleApk", mUseSingleApk);
		startActivity(intent);
		finish();
	}
}
