package com.my.evolution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Hears phone state changes: the game's sound (the music stream) is muted while a call rings or
 * is active, and unmuted when the phone is idle again. Sound muted before the call stays muted.
 */
public class CallInfoReceiver extends BroadcastReceiver {
	private static final String TAG = "CallInfoReceiver";

	private boolean mMutedByCall;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		Log.d(TAG, "phone state " + state);
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
				|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			if (!mMutedByCall && !audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
				mMutedByCall = true;
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && mMutedByCall) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			mMutedByCall = false;
		}
	}
}
