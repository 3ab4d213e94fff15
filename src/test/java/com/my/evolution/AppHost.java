package com.my.evolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;
import android.widget.TextView;
import custom.downloader.DownloadService;
import custom.downloader.SimpleDownloaderActivity;
import fileserver.RangeFileServer;
import global.utility.AppUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app with Robolectric as the Android host, the way a device would: the launcher, the
 * downloader against the local file server, then the game activity, with the host doing Unity's
 * part. Started by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static void say(String s) { System.out.println("[host] " + s); }

    static String text(Activity a, String id) {
        return ((TextView) a.findViewById(AppUtility.getResourceIdentifier(a, id, "id"))).getText().toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(AppUtility.getExpansionFilePath(app), 1 << 20, 1 << 19, 1 << 19);

        // The download server's files: a main file and a patch zip holding one video.
        File served = Files.createTempDirectory("obb-server").toFile();
        byte[] main = new byte[24 << 20];
        new Random(1).nextBytes(main);
        Files.write(new File(served, new File(AppUtility.getMainObbPath(app)).getName()).toPath(), main);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(served, new File(AppUtility.getPatchObbPath(app)).getName())))) {
            zip.putNextEntry(new ZipEntry("video/intro.mp4"));
            zip.write(main, 0, 1 << 20);
        }
        String server = app.getResources().getStringArray(
                AppUtility.getResourceIdentifier(app, "download_servers", "array"))[0];
        RangeFileServer files = new RangeFileServer(served, Integer.parseInt(server.replaceAll(".*:", "")));
        say("file server " + server + " serving " + served);

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
        say("LauncherActivity opened " + next.getComponent().getShortClassName());

        SimpleDownloaderActivity dl = Robolectric.buildActivity(SimpleDownloaderActivity.class, next).setup().get();
        say("downloader: " + text(dl, "installerMsgTxtView") + " | " + text(dl, "networkTypeTextView")
                + " | " + text(dl, "roamingTextView"));
        dl.findViewById(AppUtility.getResourceIdentifier(dl, "installerBtnOk", "id")).performClick();
        say("OK pressed: " + text(dl, "installerMsgTxtView"));

        // The host runs the started IntentService's work on a thread of its own.
        Intent job = shadowOf(app).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, job).create().get();
        Method work = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try { work.invoke(service, job); } catch (Exception e) { throw new RuntimeException(e); }
        });
        worker.start();
        String shown = "";
        while (worker.isAlive()) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            String now = text(dl, "progressTextView") + ", " + text(dl, "speedTextView") + ", "
                    + text(dl, "timeRemainingTextView") + " left";
            if (!now.equals(shown) && !now.startsWith(",")) say("progress " + (shown = now));
        }
        ShadowLooper.idleMainLooper();
        files.stop();
        say("downloader finished: " + dl.isFinishing() + ", main file " + new File(AppUtility.getMainObbPath(app)).length() + " bytes");

        shadowOf(launcher).receiveResult(next, Activity.RESULT_CANCELED, null);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        say("LauncherActivity opened " + game.getComponent().getShortClassName() + " useSingleApk=" + game.getBooleanExtra("useSingleApk", true));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        ShadowLooper.idleMainLooper();
        say("Unity: setUnityCallbackClassName(\"Game\")");
        activity.setUnityCallbackClassName("Game");
        say("Unity: onPresentationInitialized()");
        activity.onPresentationInitialized();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        say("Unity: setIsReadyServerData()");
        activity.setIsReadyServerData();
        say("Unity: playVideo(\"intro\"), then a touch on the video");
        activity.playVideo("intro");
        ShadowLooper.idleMainLooper();
        Dialog video = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof VideoDialog) video = d;
        View view = video.findViewById(AppUtility.getResourceIdentifier(activity, "video", "id"));
        say("video dialog showing " + video.isShowing() + ", uri " + shadowOf((VideoView) view).getVideoURIString());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        say("MainActivity running: " + !activity.isFinishing() + ", udid " + activity.getUDID() + ", version " + activity.getPackageVersionCode());
    }
}
