/*
 * Shows a full-screen dialog that plays one video with timed subtitles, then tells the caller's
 * completion listener that it ended. onCreate builds the video URI either from a raw resource or
 * from the zip content provider, wires the end handlers, starts a 100 ms Handler loop that
 * refreshes the subtitle, and runs StartVideoTask. That task shows a progress dialog, gives the
 * URI to the view and starts playback once the player is prepared. The view's any-event listener,
 * also reached on cancel and on a failed URI setup, cancels the task, stops the loop and playback,
 * and calls the listener with null; natural completion passes the MediaPlayer instead.
 */
package com.my.evolution;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import global.utility.AppUtility;
import global.utility.CustomVideoView;
import global.utility.ZipFileContentProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

public class VideoDialog extends Dialog {
    private static final String TAG = "VideoDialog";
    private static final boolean DEBUG = false;

    Activity mActivity;
    MediaPlayer.OnCompletionListener mCompletion;

    String mVideoId;
    /**
     * Keyed by start second; each value holds an Integer "timeEnd" in seconds and a String "text".
     * With null or empty subtitles, no subtitle is shown.
     */
    TreeMap mSubtitles;
    /**
     * The subtitle now on screen, or null when none is shown.
     */
    HashMap mCurSubtitle;
    /**
     * True plays a raw resource from the APK; false reads the video through the zip content
     * provider.
     */
    boolean mUseSingleApk;

    Timer mTimer;
    StartVideoTask mStartTask;

    int mRotation;

    CustomVideoView mVideoView;
    TextView mSubtitleText;

    public VideoDialog(Activity activity,
                       MediaPlayer.OnCompletionListener completion, boolean useSingleApk, String videoId, TreeMap subtitles, int rotation){
        super(activity, AppUtility.getResourceIdentifier(activity, "VideoScreen", "style"));
        mActivity = activity;
        mCompletion = completion;
        mUseSingleApk = useSingleApk;
        mVideoId = videoId;
        mSubtitles = subtitles;
        mRotation = rotation;
    }

    /**
     * mVideoView is null until onCreate runs, so calls made earlier do nothing.
     */
    public void pauseVideoPlayback() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    public void resumeVideoPlayback() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    /**
     * The file name is the video id unchanged.
     */
    private static String resolveVideoFileName(String videoId)
    {
        return videoId;
    }

    private static String makeResourceUri(Context context, String movieFile)
    {
        int resId = AppUtility.getResourceIdentifier(context, movieFile, "raw");
        // The resource URI carries the numeric resource id after the package name, not the file
        // name.
        return "android.resource://" + context.getPackageName() + "/" + resId;
    }

    private static String makeExternalContentUri(Context context, String movieFile)
    {
        ZipFileContentProvider zfcp = new ZipFileContentProvider();
        String resUri = "content://" + zfcp.getAuthority();
        return Uri.parse(resUri) + "/video/" + movieFile + ".mp4";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String movieFile = resolveVideoFileName(mVideoId);
        String videoUri;

        if(mUseSingleApk) {
            videoUri = makeResourceUri(mActivity, movieFile);
        }
        else {
            videoUri = makeExternalContentUri(mActivity, movieFile);
        }
        Log.i(TAG, "videoUri: " + videoUri);

        setContentView(AppUtility.getResourceIdentifier(mActivity, "videoplayer", "layout"));

        mVideoView = (CustomVideoView) findViewById(AppUtility.getResourceIdentifier(mActivity, "video", "id"));
        mVideoView.setAnyEventListener(new CustomVideoView.AnyEventListener() {
            @Override
            public void onEvent() {
                Log.i(TAG, "AnyEventListener.onEvent");
                // cancel(false) does not interrupt the task; the task's isCancelled checks,
                // including the one in onPrepared, then keep playback from starting.
                mStartTask.cancel(false);
                mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
                mVideoView.stopPlayback();
                // The listener gets null here, whereas natural completion passes the MediaPlayer,
                // so it must accept both.
                mCompletion.onCompletion(null);
                // Dismissed here because the task's onCancelled may not run if the task has
                // already finished.
                mStartTask.hideProgress();
            }
        });
        // Back cancels the dialog; that ends the video as a touch does, so Unity is still told.
        setOnCancelListener(dialog -> mVideoView.onTouchEvent(null));

        mSubtitleText = (TextView) findViewById(AppUtility.getResourceIdentifier(mActivity, "videosubtitle", "id"));
        // The first call runs at position 0, so a subtitle that starts at second 0 shows at once.
        setupSubtitle();

        // Starts a loop that reposts itself every 100 ms until removed on an event or at completion.
        mSubtitlesTimer.postDelayed(mSubtitlesTask, 100); // update subtitles every 100ms

        // Natural completion stops the subtitle loop too, then tells the caller's listener.
        mVideoView.setOnCompletionListener(mp -> {
            mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
            mCompletion.onCompletion(mp);
        });

        // Created before execute, so the event handler and onPrepared can always reach the task.
        mStartTask = new StartVideoTask();
        mStartTask.execute(videoUri);

        // The immersive sticky flags need API 19 (KITKAT) or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN );
        }
    }

    private int getElapsedPlaybackSeconds() {
        int pos = mVideoView.getCurrentPosition();
        // Milliseconds are truncated to whole seconds, e.g. 2999 ms gives 2.
        return pos / 1000;
    }

    private void setupSubtitle() {
        if (mSubtitleText == null)
            return;

        int elapsedSeconds = getElapsedPlaybackSeconds();
        if (mCurSubtitle != null) {
            // The end is exclusive: a subtitle with timeEnd 5 is cleared once second 5 is reached.
            if (elapsedSeconds >= (Integer)mCurSubtitle.get("timeEnd")) {
                mSubtitleText.setText("");
                mCurSubtitle = null;
            }
        }

        if (mSubtitles != null &&
            mSubtitles.size() > 0 &&
            mCurSubtitle == null) {

            // Stays null when floorEntry is missing or when no key is at or below the elapsed
            // second; e.g. with keys 0 (end 3) and 6 (end 9), second 4 finds key 0 but shows
            // nothing, while second 6 shows key 6.
            Map.Entry<Integer, HashMap> entry = null;
            try {
                // floorEntry may be missing on some devices
                entry = mSubtitles.floorEntry(elapsedSeconds);
            }
            catch (NoSuchMethodError e) {
                Log.w(TAG, "TreeMap.floorEntry method not found");
            }

            // The floor entry may be one whose end has passed; it is not shown again.
            if (entry != null && elapsedSeconds < (Integer)entry.getValue().get("timeEnd")) {
                mCurSubtitle = entry.getValue();
                mSubtitleText.setText((String)mCurSubtitle.get("text"));
            }
        }
    }

    /**
     * Created in a field initializer, so it posts to the looper of the thread that constructs the
     * dialog.
     */
    private Handler mSubtitlesTimer = new Handler();
    private Runnable mSubtitlesTask = new Runnable() {
        public void run() {
            // runOnUiThread runs the update at once when already on the UI thread; otherwise it
            // posts it there.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupSubtitle();
                }
            });
            // Reposts itself every 100 ms; only removeCallbacks on mSubtitlesTimer stops the loop.
            mSubtitlesTimer.postDelayed(this, 100); // rerun every 100ms
        }
    };

    /**
     * doInBackground only parses the URI and publishes it, so every view call runs on the UI
     * thread in onProgressUpdate, between showing the progress dialog and starting playback.
     */
    public class StartVideoTask extends AsyncTask<String, Uri, Void> {

        /**
         * Created along with the task, so hideProgress can dismiss it at any point.
         */
        ProgressDialog mProgress = new ProgressDialog(mActivity);

        @Override
        protected Void doInBackground(String... strings) {
            Log.d(TAG, "StartVideoTask.doInBackground");
            if (isCancelled())
                return null;

            publishProgress(Uri.parse(strings[0]));
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "StartVideoTask.onPreExecute");
            // Not cancelable, so the user cannot dismiss the spinner while the video loads.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected void onProgressUpdate(Uri... uris) {
            Log.d(TAG, "StartVideoTask.onProgressUpdate ");

            try {
                if (isCancelled())
                    return;

                mVideoView.setVideoURI(uris[0]);
                mVideoView.requestFocus();
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "StartVideoTask: before video start, cancelled=" + StartVideoTask.this.isCancelled());
                        // An event that arrives while the player is preparing has cancelled the
                        // task, so playback must not start.
                        if (StartVideoTask.this.isCancelled())
                            return;
                        mVideoView.start();
                        mProgress.dismiss();
                    }
                });
            } catch (Exception ex) {
                Log.d(TAG, "StartVideoTask.onProgressUpdate: RuntimeException");
                // Any setup failure cancels the task and calls onTouchEvent(null), the same call
                // the cancel listener makes, so the video ends and the caller is told.
                this.cancel(false);
                mVideoView.onTouchEvent(null);
            }
        }

        @Override
        protected void onCancelled() {
            Log.d(TAG, "StartVideoTask.Cancel");
            // Dismisses the spinner when cancellation happens before the task finishes.
            hideProgress();
            super.onCancelled();
        }

        public void hideProgress() {
            mProgress.dismiss();
        }
    }
}
