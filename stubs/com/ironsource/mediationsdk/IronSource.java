/*
 * In this stub the app key is ignored and nothing is fetched over the network, unlike the real
 * SDK, which loads ads after init; here a rewarded video becomes available right after init.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Stand-in for the IronSource mediation SDK. After init with the rewarded-video unit a video is
 * available; a show runs opened, rewarded, closed on the main looper. Without init it fails.
 */
public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static RewardedVideoListener sListener;
    private static boolean sAvailable;

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        sListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... units) {
        sAvailable = false;
        for (AD_UNIT unit : units) {
            if (unit == AD_UNIT.REWARDED_VIDEO) {
                post(new Runnable() {
                    public void run() {
                        sAvailable = true;
                        if (sListener != null) {
                            sListener.onRewardedVideoAvailabilityChanged(true);
                        }
                    }
                });
            }
        }
    }

    public static void showRewardedVideo() {
        post(new Runnable() {
            public void run() {
                if (sListener == null) {
                    return;
                }
                if (!sAvailable) {
                    sListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
                    return;
                }
                sListener.onRewardedVideoAdOpened();
                sListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo"));
                sListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
