/*
 * Follows startup. LauncherActivity hands off either to MainActivity or to a downloader, depending
 * on whether the main expansion file exists. MainActivity holds its splash and wake lock until
 * presentation starts or it closes. Unity messages stay queued until the callback class name is
 * set.
 */
package com.my.evolution;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import global.utility.AppUtility;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void mountStorage() {
        // Mounted external storage lets the expansion file path be created and found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void launcherOpensGameAndQueuedMessagesReachUnity() throws Exception {
        // An empty file at the main expansion path is enough for the launcher to go straight to
        // the game.
        File main = new File(AppUtility.getMainObbPath(RuntimeEnvironment.getApplication()));
        main.getParentFile().mkdirs();
        main.createNewFile();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("useSingleApk"));
        assertTrue(launcher.isFinishing());

        UnityOut.start();
        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Nothing reaches Unity before the callback class name is set. The queued message goes out
        // at that call.
        assertTrue(UnityOut.lines().isEmpty());
        game.setUnityCallbackClassName("Game");
        assertEquals("Game IOSCallDataInIcloudUpdated commyevolutionsavegame", UnityOut.lines().get(0));
        android.app.Dialog splash = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        game.onPresentationInitialized();
        // The splash closes only after presentation starts and 600 ms pass.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(splash.isShowing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void gameWithoutExpansionFileClosesAndGivesBackItsSplash() {
        org.robolectric.android.controller.ActivityController<MainActivity> game = Robolectric.buildActivity(
                MainActivity.class, new Intent().putExtra("useSingleApk", false)).setup();
        // With no expansion file and useSingleApk false, the game finishes during setup while
        // holding the splash and a wake lock.
        assertTrue(game.get().isFinishing());
        android.app.Dialog splash = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Destroying the activity dismisses the splash and releases the wake lock.
        game.pause().stop().destroy();
        assertFalse(splash.isShowing());
        assertFalse(lock.isHeld());
    }

    @Test
    public void launcherWithoutExpansionFileOpensDownloaderThenGivesUp() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("custom.downloader.SimpleDownloaderActivity", next.getComponent().getClassName());
        // Result code 0 (RESULT_CANCELED) from the downloader makes the launcher finish.
        shadowOf(launcher).receiveResult(next, 0, null);
        assertTrue(launcher.isFinishing());
    }
}
