/*
 * Combines two rewarded-video sources, an MRGS advert loaded when the object is built and
 * IronSource rewarded video, behind one Callback. showVideoAd uses the MRGS advert if it has
 * loaded, otherwise IronSource if its availability callback last reported true. mNeedReward is
 * cleared before each show, set by whichever source signals a reward, and handed to onVideoAdEnded
 * when the ad closes. An MRGS finish goes through onRewardedVideoAdClosed, so both sources report
 * their result the same way.
 */
package com.my.evolution;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import ru.mail.mrgservice.MRGService;
import ru.mail.mrgservice.advertising.MRGSAdvert;

public class SupersonicRewardedVideoListener implements RewardedVideoListener, MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
    private static final String LOG_TAG = "EvoSupersonic";
    /**
     * Whether the current show earned a reward; it is cleared on show, open and failure, set by a
     * reward or a non-skipped finish, and read only on close.
     */
    private boolean mNeedReward = false;

    private MRGSAdvert videoAdvertising;
    private Callback mCallback;
    private boolean mVideoAvailable;
    private boolean mrgsVideoAvailable;

    public interface Callback {
        void onVideoAdEnded(final boolean needReward);
        void onVideoAdError(final int errCode, final String message);
    }

    public SupersonicRewardedVideoListener(final Callback callback){
        mCallback = callback;
        try {
            // If MRGService is not initialized, the exception is caught and no MRGS advert loads,
            // so mrgsVideoAvailable stays false and only IronSource can serve shows.
            videoAdvertising = MRGService.instance().createMRGSAdvertising(true);
            videoAdvertising.setLoadDelegate(this);
            videoAdvertising.setShowDelegate(this);
            videoAdvertising.loadContent();
        } catch (MRGService.MRGServiceNotInitializedException e) {
            e.printStackTrace();
        }
    }

    public void showVideoAd(){
        // Clears any reward left from an earlier show; if neither source is available nothing
        // plays and no callback fires.
        mNeedReward = false;
        if (mrgsVideoAvailable) {
            videoAdvertising.showContent();
        } else if(mVideoAvailable) {
            IronSource.showRewardedVideo();
        }
    }

    @Override
    public void onAdvertisingLoaded() {
        mrgsVideoAvailable = true;
    }

    @Override
    public void onAdvertisingLoadingError() {
        mrgsVideoAvailable = false;
    }

    @Override
    public void onAdvertisingFinished(boolean wasSkip) {
        // A skipped MRGS advert ends without a reward.
        mNeedReward = !wasSkip;
        onRewardedVideoAdClosed();
        // One loaded advert serves one show; the next is loaded for later shows.
        mrgsVideoAvailable = false;
        videoAdvertising.loadContent();
    }

    public boolean isVideoAvailable() {
        return mVideoAvailable || mrgsVideoAvailable;
    }

    @Override
    
    public void onRewardedVideoAdOpened() {
        Log.v(LOG_TAG, "onRewardedVideoAdOpened");
        // IronSource's reward arrives later through onRewardedVideoAdRewarded, so opening starts
        // from no reward.
        mNeedReward = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.v(LOG_TAG, String.format("onRewardedVideoAdClosed. Need reward = %s", mNeedReward));
        // Reports the reward decision gathered during the show.
        mCallback.onVideoAdEnded(mNeedReward);
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean availability) {
        mVideoAvailable = availability;
        Log.v(LOG_TAG, String.format("onVideoAvailabilityChanged(%s)", availability));
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Log.v(LOG_TAG, "onVideoStart");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.v(LOG_TAG, "onVideoEnd");
    }

    @Override
    public void onRewardedVideoAdRewarded(final Placement placement) {
        Log.v(LOG_TAG, String.format("onRewardedVideoAdRewarded(%s)", placement));
        mNeedReward = true;
    }

    @Override
    public void onRewardedVideoAdShowFailed(final IronSourceError error) {
        Log.v(LOG_TAG, String.format("onRewardedVideoShowFail(%s)", error));
        mNeedReward = false;
        // A failed show reports an error instead of onVideoAdEnded.
        mCallback.onVideoAdError(error.getErrorCode(), error.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdClicked(final Placement placement) {

    }


}
