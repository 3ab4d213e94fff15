/*
 * Drives intro-video playback through MainActivity under Robolectric. Each test writes the main
 * expansion zip, and optionally a patch zip, then starts the activity, asks it to play "intro" and
 * checks the dialog, the video view, the wake lock and the finish lines read through UnityOut.
 * Lines ending in "IOSCallPlayMovieFinished " are counted across a whole test. Each way of ending
 * shown here (touch, error, completion, Back, no patch) must add exactly one. The subtitle test
 * builds a VideoDialog directly, and the last test queries ZipFileContentProvider alone.
 */
package com.my.evolution;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MotionEvent;
import global.utility.AppUtility;
import global.utility.CustomVideoView;
import global.utility.ZipFileContentProvider;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each test sees mounted external storage and runs paused AsyncTasks inline on the calling
     * thread instead of on an executor. UnityOut is started so finished() has lines to read.
     */
    @Before public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UnityOut.start();
    }

    /**
     * Entries come as name, content pairs: zip(p, "a", "x", "b", "y") stores a=x and b=y, and an
     * odd count fails on entries[i + 1]. Parent folders are made first, and an existing zip at the
     * path is overwritten.
     */
    static void zip(String path, String... entries) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(path))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
    }

    /**
     * Reads the whole stream behind a content URI through the resolver and decodes it with the
     * default charset.
     */
    String read(String uri) throws IOException {
        try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(uri))) { return new String(in.readAllBytes()); }
    }

    /**
     * The main zip always holds video/intro.mp4 reading "main". With patch set, the patch zip
     * holds the same entry reading "patch", so a test can tell which one was served. The callback
     * class is set after setup and before any playVideo call.
     */
    ActivityController<MainActivity> start(boolean patch) throws IOException {
        zip(AppUtility.getMainObbPath(ctx), "video/intro.mp4", "main");
        if (patch) zip(AppUtility.getPatchObbPath(ctx), "video/intro.mp4", "patch");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("useSingleApk", false)).setup();
        c.get().setUnityCallbackClassName("Game");
        return c;
    }

    /**
     * Counts every finish line so far, not just new ones, so assertions expect running totals.
     */
    long finished() { return UnityOut.lines().stream().filter(l -> l.endsWith("IOSCallPlayMovieFinished ")).count(); }

    /**
     * playVideo's work is posted, so the main looper is idled before looking for the dialog. A
     * null result means no dialog is showing.
     */
    VideoDialog play(MainActivity a) {
        a.playVideo("intro");
        ShadowLooper.idleMainLooper();
        return shown();
    }

    VideoDialog shown() {
        // getShownDialogs can still list dialogs that were dismissed, so isShowing filters them
        // out.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof VideoDialog && d.isShowing()) return (VideoDialog) d;
        return null;
    }

    @Test public void patchVideoPlaysUntilTouchedOrEnded() throws Exception {
        ActivityController<MainActivity> c = start(true);
        CustomVideoView v = play(c.get()).mVideoView;
        String uri = shadowOf(v).getVideoURIString();
        // The view plays from the provider's content URI, and the bytes behind that URI are the
        // patch entry's, not main's.
        assertEquals("content://com.my.evolution.ZipFileContentProvider/video/intro.mp4", uri);
        assertEquals("patch", read(uri));
        // The newest wake lock belongs to playback. It is held while the video runs and is checked
        // for release after it ends.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Pausing the activity pauses the video and resuming starts it again, and neither counts
        // as a finish.
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(v).getCurrentVideoState());
        c.resume();
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        assertEquals(0, finished());
        // A down then an up touch, 9 ms apart, ends playback. The count becomes 1, the view stops,
        // the lock is released and the dialog is gone.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(1, finished());
        assertEquals(ShadowVideoView.STOP, shadowOf(v).getCurrentVideoState());
        assertFalse(lock.isHeld());
        assertNull(shown());
        for (int i = 0; i < 3; i++) { // playback error, natural end, Back
            VideoDialog d = play(c.get());
            if (i == 0) shadowOf(d.mVideoView).getOnErrorListener().onError(null, 1, 0);
            else if (i == 1) shadowOf(d.mVideoView).getOnCompletionListener().onCompletion(null);
            else d.cancel();
            ShadowLooper.idleMainLooper();
            // Round i brings the running total to i + 2: 2 after the error, 3 after completion, 4
            // after Back.
            assertEquals(i + 2, finished());
            assertNull(shown());
        }
        VideoDialog d = play(c.get());
        PowerManager.WakeLock videoLock = ShadowPowerManager.getLatestWakeLock();
        // A dialog still open when the activity is destroyed is dismissed and its wake lock
        // released.
        c.pause().stop().destroy();
        assertFalse(d.isShowing());
        assertFalse(videoLock.isHeld());
    }

    @Test public void subtitlesShowUntilTheirEndAndStopAtNaturalEnd() {
        // Keys are start times and timeEnd uses the same unit, seconds against millisecond
        // positions: "a" runs from 0 to 2 and "b" from 5 to 7.
        TreeMap subtitles = new TreeMap();
        subtitles.put(0, new HashMap(Map.of("text", "a", "timeEnd", 2)));
        subtitles.put(5, new HashMap(Map.of("text", "b", "timeEnd", 7)));
        VideoDialog d = new VideoDialog(Robolectric.setupActivity(Activity.class), mp -> {}, true, "intro", subtitles, 0);
        d.show();
        assertEquals("a", d.mSubtitleText.getText().toString());
        // At 3000 ms "a" has ended and "b" has not begun, so the text is empty, and at 5000 ms "b"
        // shows. After completion, a seek to 8000 ms, past b's end of 7, still leaves "b", since
        // updates stop at the natural end.
        String[] shownAt = {"", "b", "b"};
        int[] positions = {3000, 5000, 8000};
        for (int i = 0; i < 3; i++) {
            if (i == 2) shadowOf(d.mVideoView).getOnCompletionListener().onCompletion(null);
            d.mVideoView.seekTo(positions[i]);
            // Idling 200 ms of looper time gives posted subtitle updates the chance to run after
            // each seek.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertEquals(shownAt[i], d.mSubtitleText.getText().toString());
        }
    }

    @Test public void noPatchFinishesAtOnce() throws Exception {
        // Without a patch zip, no dialog appears and the video counts as finished at once.
        assertNull(play(start(false).get()));
        assertEquals(1, finished());
    }

    @Test public void providerServesPatchThenMain() throws Exception {
        zip(AppUtility.getMainObbPath(ctx), "video/a.mp4", "main a", "video/b.mp4", "main b");
        zip(AppUtility.getPatchObbPath(ctx), "video/a.mp4", "patch a");
        // The static packageName is cleared before the provider is set up, and the authority built
        // afterwards is checked below.
        ZipFileContentProvider.packageName = null;
        Robolectric.setupContentProvider(ZipFileContentProvider.class);
        String base = "content://" + ZipFileContentProvider.getAuthority() + "/video/";
        assertEquals("content://com.my.evolution.ZipFileContentProvider/video/", base);
        // a.mp4 is in both zips and comes from patch, and b.mp4, only in main, falls back to it.
        // c.mp4 is in neither and raises FileNotFoundException.
        assertEquals("patch a", read(base + "a.mp4"));
        assertEquals("main b", read(base + "b.mp4"));
        assertThrows(FileNotFoundException.class, () -> read(base + "c.mp4"));
    }
}
