/*
 * Downloads a set of files described by the Intent's Bundle extras on the IntentService worker
 * thread, resuming from partial temp files, and reports progress to the activity through local
 * broadcasts. onHandleIntent first asks the server for each file's expected size, then downloads
 * the files in keySet order. Each file is renamed from its temp path to its final path only when
 * the byte count matches. Progress goes through reportProgress, which throttles it, then
 * updateProgress, which derives a smoothed speed and the remaining time from the summed sizes. The
 * static flags are shared with SimpleDownloaderActivity, which reads mIsRunning and sets mIsStop.
 */
package custom.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends IntentService  {

    /**
     * Values of the "status" extra; the activity treats a missing extra as FAILED.
     */
    public static final int DOWNLOAD_STATUS_FINISHED = 8344;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 8345;
    public static final int DOWNLOAD_STATUS_FAILED = 8346;
    private static String TAG = "EvoDownloadService";
    /**
     * Static so the activity can query and stop the service without binding. The stop flag is
     * written on the UI thread and read by the worker, so it is volatile.
     */
    private static Boolean mIsRunning = false;
    private static volatile Boolean mIsStop = false;
    /**
     * Throttle state for reportProgress: the byte count and wall-clock time of the last progress
     * broadcast.
     */
    private long mBytesNotified = 0L;
    private long mTimeLastNotification = 0L;
    /**
     * Expected size of each bundle in keySet order, filled before any download starts and summed
     * by getTotalBytes().
     */
    private ArrayList<Integer> mTotalBytesList = new ArrayList<Integer>();
    /**
     * Speed sampling state; a zero time means no sample has been taken yet, so the first update
     * yields no speed.
     */
    private long mMillisecondsAtSample = 0;
    private float mAverageDownloadSpeed = 0.0f;
    private long mBytesAtSample = 0;
    /**
     * Cached sum of mTotalBytesList; while it is zero the sum is recomputed.
     */
    private long mTotalBytes = 0;
    /**
     * Bytes across all files, counting bytes already in resumed temp files; progress is reported
     * from this value.
     */
    private long mTotalLoadedBytes = 0;
    private String mServerUrl = "";

    private static long MIN_PROGRESS_STEP = 4096L;
    private static long MIN_PROGRESS_TIME = 500L;
    private static float SMOOTHING_FACTOR = 0.05f;


    public DownloadService() {
        super("DownloadService");
    }

    public static boolean isRunning() {
        return mIsRunning;
    }

    public static void stop() {
        mIsStop = true;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service Started.");
        mIsRunning = true;
        mIsStop = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Stopped.");
        mIsRunning = false;
    }

    /**
     * All per-run fields are reset first so a later queued intent does not start from the previous
     * run's counters and cached total.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "get intent");
        mTotalBytesList.clear();
        mMillisecondsAtSample = 0;
        mAverageDownloadSpeed = 0.0f;
        mBytesAtSample = 0;
        mTotalBytes = 0;
        mTotalLoadedBytes = 0;
        mBytesNotified = 0L;
        mTimeLastNotification = 0L;
        // The server is chosen once per run; every bundle's "url" is appended to it.
        mServerUrl = Helper.getServerUrl(this);

        Bundle extras = intent.getExtras();
        int index = 0;
        //Calculate total size of all bundle
        for(String key : extras.keySet()) {
            Bundle obb = extras.getBundle(key);
            // Sizes are collected before downloading because updateProgress divides by their sum.
            mTotalBytesList.add((int)getTotalBytes(obb));
        }
        //Check all files and download
        index = 0;
        for(String key : extras.keySet()) {
            Bundle obb = extras.getBundle(key);
            // A false return means download already sent FAILED or was stopped, so FINISHED is
            // never sent for this run.
            if(!download(obb, index++)) {
                return;
            }
        }
        Log.d(TAG, "completed");
        sendStatus(DOWNLOAD_STATUS_FINISHED);
        this.stopSelf();
    }

    private void sendStatus(int status) {
        Intent intent = new Intent(SimpleDownloaderActivity.RECEIVE_DOWNLOAD_STATUS);
        intent.putExtra("status" ,status);
        //send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendStatus(int status, int progress, long loadedBytes, long totalBytes, long timeRemaining, float averageDownloadSpeed) {
        Intent intent = new Intent(SimpleDownloaderActivity.RECEIVE_DOWNLOAD_STATUS);
        intent.putExtra("status" ,status);
        intent.putExtra("progress", progress);
        intent.putExtra("loadedBytes", loadedBytes);
        intent.putExtra("totalBytes", totalBytes);
        intent.putExtra("timeRemaining", timeRemaining);
        intent.putExtra("speed", averageDownloadSpeed);
        //send broadcast
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The final file's length is used if it exists; otherwise a connection is made, with a Range
     * request when a temp file exists. Without Content-Range the server sent the whole file, so
     * Content-Length is the full size. With it, the temp length is added: 300 bytes on disk plus
     * 700 remaining gives 1000. Any exception gives -1.
     */
    private long getTotalBytes(Bundle bundle) {
        String urlPath = mServerUrl + bundle.getString("url");
        String tempPath = bundle.getString("temp");
        String filePath = bundle.getString("path");
        File f = new File(filePath);
        if(f.exists() && f.length() > 0) {
            return f.length();
        }
        int fileLength = -1;
        try {
            File tempFile = new File(tempPath);
            URL url = new URL(urlPath);
            URLConnection connection = url.openConnection();
            // Asking for uncompressed bytes keeps Content-Length equal to the bytes written to
            // disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
            }
            connection.connect();
            // getting file length
            fileLength = connection.getContentLength();
            if (tempFile.exists()) {
                if (connection.getHeaderField("Content-Range") != null) {
                    fileLength += tempFile.length();
                }
            }
            // Only the headers were wanted; the connection is not left open for the body.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }catch (Exception e) {
            return -1;
        }
        return fileLength;
    }

    private long getTotalBytes() {
        if (mTotalBytes == 0) {
            for (int i=0; i<mTotalBytesList.size(); i++) {
                mTotalBytes += mTotalBytesList.get(i);
            }
        }
        return mTotalBytes;
    }

    /**
     * Broadcasts only when both more than 4096 bytes and more than 500 ms have passed since the
     * last one. With the last at 10000 bytes, 12000 bytes is skipped, and 15000 bytes 600 ms later
     * is sent.
     */
    private void reportProgress(long fileLength) {
        final long now = System.currentTimeMillis();

        if ((fileLength - mBytesNotified) > MIN_PROGRESS_STEP
                && (now - mTimeLastNotification) > MIN_PROGRESS_TIME) {
            mBytesNotified = fileLength;
            mTimeLastNotification = now;
            updateProgress(fileLength);
        }
    }

    /**
     * Speed is in bytes per millisecond, sampled on the uptime clock. With a 600 ms gap, 60000 new
     * bytes and a previous average of 200, the sample is 100 and the average becomes 0.05*100 +
     * 0.95*200 = 195. With 600000 bytes left, that gives about 3076 ms remaining. The first call
     * only records the sample and sends -1.
     */
    public void updateProgress(long bytesRead) {
        long timeRemaining = -1;

        final long now = SystemClock.uptimeMillis();
        final long timeSampleInterval = now - mMillisecondsAtSample;
        final long bytesSampleInterval = bytesRead - mBytesAtSample;

        if (0L != mMillisecondsAtSample) {
            final float currentSpeedSample = (float) bytesSampleInterval / (float) timeSampleInterval;

            if (0.0f != mAverageDownloadSpeed) {
                // exponential moving average of the speed in bytes per millisecond
                mAverageDownloadSpeed =
                        SMOOTHING_FACTOR * currentSpeedSample + (1.0f - SMOOTHING_FACTOR) * mAverageDownloadSpeed;
            } else {
                mAverageDownloadSpeed = currentSpeedSample;
            }
            timeRemaining = (long) ((float) (getTotalBytes() - bytesRead) / mAverageDownloadSpeed);

        }

        mMillisecondsAtSample = now;
        mBytesAtSample = bytesRead;

        // The percentage is computed in long before the int cast: 250 of 1000 bytes gives 25.
        sendStatus(DOWNLOAD_STATUS_IN_PROGRESS, (int)(bytesRead * 100 /  getTotalBytes()), bytesRead,
                getTotalBytes(), timeRemaining, mAverageDownloadSpeed);

    }

    private Boolean download(Bundle bundle, int index) {
        int count;
        String urlPath = mServerUrl + bundle.getString("url");
        String tempPath = bundle.getString("temp");
        String filePath = bundle.getString("path");
        File f = new File(filePath);
        // A non-empty final file counts as done; any leftover temp file for it is removed.
        if(f.exists() && f.length() > 0) {
            File tFile = new File(tempPath);
            if(tFile.exists()) {
                tFile.delete();
            }
            return true;
        }
        long resumedBytes = 0;
        long total = 0;
        int fileLength = -1;
        File tempFile = new File(tempPath);
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(urlPath);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("Accept-Encoding", "identity");
            if(tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
            }
            connection.connect();
            // getting file length
            fileLength = connection.getContentLength();

            // input stream to read file - with 8k buffer
            input = new BufferedInputStream(connection.getInputStream());
            if(tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                // A Content-Range header marks a partial response, so bytes are appended;
                // otherwise the temp file is truncated and rewritten from byte zero.
                if (connection.getHeaderField("Content-Range") != null) {
                    resumedBytes = tempFile.length();
                    fileLength += tempFile.length();
                    // Resumed bytes are added so overall progress starts from what is already on
                    // disk.
                    mTotalLoadedBytes += resumedBytes;
                    Log.d(TAG, "temp file resume loading");
                    output = new FileOutputStream(tempPath, true);
                } else {
                    Log.d(TAG, "temp file start again loading");
                    output = new FileOutputStream(tempPath);
                }
            } else {
                Log.d(TAG, "temp file create new");
                output = new FileOutputStream(tempPath);
            }
            // Read buffer
            byte data[] = new byte[8192];

            while ((count = input.read(data)) != -1) {
                total += count;
                mTotalLoadedBytes += count;
                // writing data to file
                output.write(data, 0, count);
                reportProgress(mTotalLoadedBytes);
                // The stop flag is checked after each written chunk; the partial temp file stays
                // for a later resume, and no status is broadcast.
                if(mIsStop) {
                    this.stopSelf();
                    return false;
                }
            }
            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
        }catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "error");
            // Any I/O error during connect, read or write is reported as FAILED and ends the run.
            sendStatus(DOWNLOAD_STATUS_FAILED);
            this.stopSelf();
            return false;
        } finally {
            // A stop or an error leaves the loop early; the streams are closed then too.
            closeQuietly(output);
            closeQuietly(input);
        }
        File finalFile = new File(tempPath);
        // Resumed plus read bytes must equal the expected length: 300 + 700 against 1000 passes.
        // An unknown length of -1 never matches.
        if( resumedBytes + total != fileLength
            || !finalFile.exists()
            || finalFile.length() <= 0) {
            // A mismatched temp file is deleted so the next attempt downloads from the start.
            if(finalFile.exists()) {
                finalFile.delete();
            }
            sendStatus(DOWNLOAD_STATUS_FAILED);
            this.stopSelf();
            return false;
        }
        // Once renamed, later runs find the final file and skip it.
        finalFile.renameTo(f);
        return true;
    }

    /**
     * Accepts null, and logs close errors instead of throwing them, so cleanup in finally cannot
     * hide the real outcome.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close failed");
        }
    }
}
