/*
 * Download screen: it checks disk space, starts DownloadService with the "patch" and "main" file
 * bundles, and turns its local status broadcasts into view updates. The receiver is registered by
 * startDownload and unregistered in onDestroy, which also raises the service's stop flag. While
 * the screen is stopped, between onStop and onStart, the same updates also go to one ongoing
 * notification. That notification is cancelled when the screen returns, and kept after destroy
 * only once the download has completed.
 */
package custom.downloader;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.evolution.LauncherActivity;

import global.utility.AppUtility;

import java.io.File;

public class SimpleDownloaderActivity extends Activity implements View.OnClickListener {

    private static String TAG = "EvoDownloaderActivity";
    /**
     * DownloadService builds its broadcasts with this same constant, so sender and receiver always
     * match.
     */
    public static final String RECEIVE_DOWNLOAD_STATUS = "com.my.evolution.RECEIVE_DONWLOAD_STATUS";
    /**
     * One id is reused for progress, failure and completion, so each notify replaces the previous
     * notification.
     */
    public static final int DOWNLOADING_NOTIFY_ID = 8355;
    private BroadcastReceiver mReceiver;
    private TextView msgTxtView;
    private TextView mProgressTextView;
    private TextView mSpeedTextView;
    private TextView mTimeRemainingTextView;
    private TextView roamingTextView;
    private TextView networkTypeTextView;
    private ProgressBar progressBar;
    private Button btnOk;
    private Button btnCancel;
    /**
     * True only while the activity is stopped; both showNotification overloads do nothing
     * otherwise.
     */
    private Boolean mIsShowNotification = false;
    /**
     * Set on completion so onDestroy leaves the final notification in place.
     */
    private Boolean mIsCompleted = false;
    private NotificationCompat.Builder mNotifyBuilder;
    private NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        //Build notification
        mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(AppUtility.getResourceIdentifier(this, "evo_app_name", "string")))
                .setContentText("Downloading...")
                .setSmallIcon(AppUtility.getResourceIdentifier(this, "ic_stat_notify", "drawable"));
        //Create intent
        Intent intent = new Intent(this, SimpleDownloaderActivity.class);
        // With these flags, a tap on the notification brings back the existing instance instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //Create pendingIntent
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,0);

        mNotifyBuilder.setContentIntent(pIntent);
        // An ongoing notification cannot be swiped away.
        mNotifyBuilder.setOngoing(true);// Make ongoing
        setupDownloaderUI();
        //Create broadcast receiver
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals(RECEIVE_DOWNLOAD_STATUS))
                {
                    // A broadcast without a status extra is handled as a failure.
                    int status = intent.getIntExtra("status",DownloadService.DOWNLOAD_STATUS_FAILED);
                    if(status == DownloadService.DOWNLOAD_STATUS_FAILED) {
                        onFailed();
                    }else if(status == DownloadService.DOWNLOAD_STATUS_FINISHED) {
                        onFinished();
                    } else if(status == DownloadService.DOWNLOAD_STATUS_IN_PROGRESS) {
                        onProgress(intent);
                    }
                }
            }
        };
        // When the screen is reopened while the service runs, it starts in the progress layout
        // instead of the OK prompt.
        if(DownloadService.isRunning()) {
            showLoadingUI();
        }
    }

    /**
     * Returns to the OK prompt so the user can retry; the notification changes only if the screen
     * is in the background.
     */
    private void onFailed() {
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_failed", "string")));
        showNotification("Failed");
    }

    /**
     * Sends the notification's tap to LauncherActivity, shows 100%, and finishes. mIsCompleted
     * keeps onDestroy from cancelling that notification.
     */
    private void onFinished() {
        mIsCompleted = true;
        //Set up notification' s click event
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //Create pendingIntent
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,0);
        mNotifyBuilder.setContentIntent(pIntent);
        //Show notification
        this.showNotification("Completed", 100);
        //Finish
        this.finish();
    }

    /**
     * Extras are copied into finals for the Runnable. A missing timeRemaining defaults to 0 and
     * shows "00 s", while the service's -1 shows blank.
     */
    private void onProgress(Intent intent) {
        final int progress = intent.getIntExtra("progress", 0);
        final long loadedBytes = intent.getLongExtra("loadedBytes", 0L);
        final long totalBytes = intent.getLongExtra("totalBytes", 0L);
        final long timeRemaining = intent.getLongExtra("timeRemaining", 0L);
        final float speed = intent.getFloatExtra("speed", 0.0f);
        //Snippet code to run in UI thread
        this.runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
                mProgressTextView.setText(Helper.bytesToHuman(loadedBytes)+"/"+Helper.bytesToHuman(totalBytes));
                // The service sends bytes per millisecond: 195 becomes 195000 B/s, which shows as
                // "190.43 KB/s".
                long bytesPerSecond = (long)(speed * 1000);
                mSpeedTextView.setText(Helper.bytesToHuman(bytesPerSecond)+"/s");
                mTimeRemainingTextView.setText(Helper.timeToHuman(timeRemaining));
                showNotification("Downloading "+progress+"%", progress);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Closing the screen also stops the download, and its status no longer reaches this screen.
        DownloadService.stop();
        // After this no status updates reach the screen; a later broadcast has no receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        if(!mIsCompleted) {
            this.hideNotification();
        }
    }

    @Override
    protected void onStart() {
        // Network labels are refreshed on each start; if a connection is neither Wi-Fi nor mobile,
        // the label keeps its previous text.
        super.onStart();
        Log.d(TAG, "onStart");
        if ( Connectivity.isConnectedRoaming(this)) {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_roaming_on", "string")));
        } else {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_roaming_off", "string")));
        }
        if (!Connectivity.isConnected(this)) {
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_none", "string")));
        } else {
            if ( Connectivity.isConnectedWifi(this)) {
                networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_wifi", "string")));
            } else if ( Connectivity.isConnectedMobile(this)) {
                networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_network_type_mobile", "string")));
            }
        }
        // The screen is visible again, so notifications stop and the current one is removed.
        mIsShowNotification = false;
        this.hideNotification();
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        //Allow notifications while in background
        mIsShowNotification = true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }
    @Override
    public void onClick(View v) {
        // Views are compared by identity against the two buttons found in setupDownloaderUI.
        if ( v == btnOk ) {
            startDownload();
        }
        else if ( v == btnCancel ) {
            cancelDownload();
        }
    }

    /**
     * Shows a determinate bar out of 100 with the given percent.
     */
    private void showNotification(String description, int percent) {
        if(mIsShowNotification && mNotifyBuilder != null && mNotificationManager != null) {
            mNotifyBuilder.setContentText(description).setProgress(100, percent, false);
            mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());
        }
    }

    /**
     * Changes only the text; the builder keeps whatever progress bar was last set on it.
     */
    private void showNotification(String description) {
        if(mIsShowNotification && mNotifyBuilder != null && mNotificationManager != null) {
            mNotifyBuilder.setContentText(description);
            mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());
        }
    }

    private void hideNotification() {
        if(mNotificationManager != null) {
            mNotificationManager.cancel(DOWNLOADING_NOTIFY_ID);
        }
    }

    /**
     * Forces landscape and resolves the layout and every view id by name through
     * AppUtility.getResourceIdentifier. Click listeners are attached only to buttons that were
     * found.
     */
    private void setupDownloaderUI() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(AppUtility.getResourceIdentifier(this, "installer_main", "layout"));
        btnOk = (Button)findViewById(AppUtility.getResourceIdentifier(this, "installerBtnOk", "id"));
        btnCancel = (Button)findViewById(AppUtility.getResourceIdentifier(this, "installerBtnCancel", "id"));
        progressBar = (ProgressBar)findViewById(AppUtility.getResourceIdentifier(this, "installerProgressBar", "id"));
        msgTxtView = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "installerMsgTxtView", "id"));
        networkTypeTextView = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "networkTypeTextView", "id"));
        roamingTextView = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "roamingTextView", "id"));
        mProgressTextView = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "progressTextView", "id"));
        mSpeedTextView = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "speedTextView", "id"));
        mTimeRemainingTextView = (TextView)findViewById(AppUtility.getResourceIdentifier(this, "timeRemainingTextView", "id"));
        if ( btnOk != null ) {
            btnOk.setOnClickListener(this);
        }
        if ( btnCancel != null ) {
            btnCancel.setOnClickListener(this);
        }
    }

    /**
     * Steps run in this order: progress layout, receiver registration, cleanup of the expansion
     * directory, space check, then service start. If space is short, the method stops before the
     * service starts.
     */
    private void startDownload() {
        showLoadingUI();
        //Register receiver
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_DOWNLOAD_STATUS);
        // A second OK after a failure replaces the registration instead of adding one.
        broadcastManager.unregisterReceiver(mReceiver);
        broadcastManager.registerReceiver(mReceiver, intentFilter);
        //Download path
        String externalPath = AppUtility.getExpansionFilePath(this);
        String mainObbPath = AppUtility.getMainObbPath(this);
        String patchObbPath = AppUtility.getPatchObbPath(this);
        String mainObbTemp = mainObbPath+".download";
        String patchObbTemp = patchObbPath+".download";

        File expansionDir = new File(externalPath);
        // The directory is created first so the listing and the free-space query have a path to
        // read.
        expansionDir.mkdirs();
        //Delete every file other than the obb files and their temp files
        if(expansionDir.isDirectory()) {
            // Anything in the directory other than the two target files and their ".download"
            // temps is deleted, which frees space before the check.
            String[] filelist = expansionDir.list();
            for (int i = 0; i < filelist.length; i++) {
                File f = new File(expansionDir, filelist[i]);
                String filePath = f.getPath();
                if (!(filePath.equals(mainObbPath)
                        || filePath.equals(mainObbTemp)
                        || filePath.equals(patchObbPath)
                        || filePath.equals(patchObbTemp))) {
                    f.delete();
                }
            }
        }
        //Check available space
        long spaceUsed = 0;
        long spaceFree = 0;

        spaceUsed += new File(mainObbPath).length();
        spaceUsed += new File(patchObbPath).length();
        spaceUsed += new File(patchObbTemp).length();
        spaceUsed += new File(mainObbTemp).length();
        //Calculate remaining space
        spaceFree = Helper.getAvailableBytes(externalPath);
        //Calculate needed for download
        long needToDownload = 500*1024*1024 - spaceUsed - spaceFree;
        Log.d(TAG, "Space used: "+spaceUsed+" free "+spaceFree);

        if (needToDownload > 0) {
            showConfirmUI(String.format(getString(AppUtility.getResourceIdentifier(this, "installer_not_enough_disk_space", "string")),Helper.bytesToHuman(needToDownload)));
            return;
        }

        progressBar.setIndeterminate(true);
        Intent serviceIntent = new Intent(getApplicationContext(), DownloadService.class);

        // DownloadService reads the "url", "temp" and "path" keys; the temp path is the final path
        // plus ".download".
        Bundle patchObbBundle = new Bundle();
        patchObbBundle.putString("url", AppUtility.getObbPatchUrl(getApplicationContext()));
        patchObbBundle.putString("temp", patchObbTemp);
        patchObbBundle.putString("path", patchObbPath);
        // The service visits these entries in the Bundle's keySet order, which need not be the
        // order they are put in here.
        serviceIntent.putExtra("patch", patchObbBundle);

        Bundle mainObbBundle = new Bundle();
        mainObbBundle.putString("url", AppUtility.getObbUrl(getApplicationContext()));
        mainObbBundle.putString("temp", mainObbTemp);
        mainObbBundle.putString("path", mainObbPath);
        serviceIntent.putExtra("main", mainObbBundle);

        startService(serviceIntent);
    }

    /**
     * The service sees the stop flag only after its next chunk, keeps the partial temp file, and
     * sends no status, so the UI is reset here directly.
     */
    private void cancelDownload() {
        DownloadService.stop();
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_allow", "string")));
    }

    /**
     * Switches to the downloading layout: the OK button is hidden, Cancel and the progress views
     * are shown, and the bar restarts at 0.
     */
    private void showLoadingUI() {
        btnOk.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        btnCancel.setVisibility(View.VISIBLE);
        mProgressTextView.setVisibility(View.VISIBLE);
        mSpeedTextView.setVisibility(View.VISIBLE);
        mTimeRemainingTextView.setVisibility(View.VISIBLE);
        msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_download_progress", "string")));
    }

    /**
     * Switches back to the prompt layout: the OK button returns, Cancel and the progress views are
     * hidden, and the given message is shown.
     */
    private void showConfirmUI(String message) {
        btnOk.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);
        mProgressTextView.setVisibility(View.INVISIBLE);
        mSpeedTextView.setVisibility(View.GONE);
        mTimeRemainingTextView.setVisibility(View.GONE);
        msgTxtView.setText(message);
    }
}
