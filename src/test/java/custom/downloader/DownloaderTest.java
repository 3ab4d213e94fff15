/*
 * Runs the expansion-file download flow end to end. SimpleDownloaderActivity asks for confirmation
 * and OK starts DownloadService. The test calls the service's onHandleIntent on its own thread and
 * then idles the main looper so the screen's updates land. Files come from a local RangeFileServer
 * over a temp folder holding copies named like the main and patch OBB files. Storage space and the
 * active network are set per test. Svc and withServers swap in Resources that answer the static
 * servers list, so the service and Helper reach the local server. helperRules checks Helper's size
 * and time formats and its server choice.
 */
package custom.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import fileserver.RangeFileServer;
import global.utility.AppUtility;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    // The servers come from the string-array "download_servers"; the test's contexts answer it with the test server.
    static String[] servers;
    /**
     * Wraps the same assets, metrics and configuration. getStringArray ignores the id, so every
     * string array asked for is the servers list.
     */
    static Resources withServers(Resources r) {
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public String[] getStringArray(int id) { return servers; }
        };
    }
    /**
     * The service subclass the tests build, so its resource lookups see the test servers.
     */
    public static class Svc extends DownloadService {
        @Override public Resources getResources() { return withServers(super.getResources()); }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    RangeFileServer server;
    File served, mainFile, patchFile;
    /**
     * Main and patch sizes sum to 370,000 bytes, the total the progress text ends with.
     */
    byte[] mainBytes = bytes(300_000), patchBytes = bytes(70_000);
    ActivityController<SimpleDownloaderActivity> ctl;
    SimpleDownloaderActivity act;

    /**
     * Random is seeded with n, so a given size always yields the same bytes.
     */
    static byte[] bytes(int n) { byte[] b = new byte[n]; new Random(n).nextBytes(b); return b; }

    /**
     * Storage is mounted with room to spare. The served folder holds both files under the OBB file
     * names.
     */
    @Before public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        space(200_000);
        served = tmp.newFolder();
        mainFile = new File(AppUtility.getMainObbPath(app));
        patchFile = new File(AppUtility.getPatchObbPath(app));
        Files.write(new File(served, mainFile.getName()).toPath(), mainBytes);
        Files.write(new File(served, patchFile.getName()).toPath(), patchBytes);
        server = new RangeFileServer(served, 0);
        servers = new String[] {"http://127.0.0.1:" + server.port()};
    }
    @After public void tearDown() { server.stop(); }

    /**
     * Registers the expansion folder with 300,000 blocks in total and freeBlocks both free and
     * available. With Robolectric's 4096-byte blocks, 25,600 blocks are 100 MB and 200,000 are
     * about 781 MB.
     */
    void space(int freeBlocks) { ShadowStatFs.registerStats(AppUtility.getExpansionFilePath(app), 300_000, freeBlocks, freeBlocks); }
    /**
     * Makes a connected network of the given type and roaming state the active one, which the
     * screen shows in its labels.
     */
    void network(int type, boolean roaming) {
        NetworkInfo n = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        n.setRoaming(roaming);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(n);
    }
    void open() { ctl = Robolectric.buildActivity(SimpleDownloaderActivity.class).setup(); act = ctl.get(); }
    View view(String id) { return act.findViewById(AppUtility.getResourceIdentifier(act, id, "id")); }
    String text(String id) { return ((TextView) view(id)).getText().toString(); }
    String str(String name) { return act.getString(AppUtility.getResourceIdentifier(act, name, "string")); }
    /**
     * Clicks OK and returns the service intent it started, or null when none was started.
     */
    Intent ok() { view("installerBtnOk").performClick(); return shadowOf(app).getNextStartedService(); }
    /**
     * Runs the download inline by calling onHandleIntent directly on the test thread, then idles
     * the main looper so results posted to the screen are applied.
     */
    void run(Intent i) { Robolectric.buildService(Svc.class, i).create().get().onHandleIntent(i); ShadowLooper.idleMainLooper(); }
    /**
     * The confirm state: OK shown, Cancel hidden and the given message.
     */
    void assertConfirm(String message) {
        assertEquals(View.VISIBLE, view("installerBtnOk").getVisibility());
        assertEquals(View.GONE, view("installerBtnCancel").getVisibility());
        assertEquals(message, text("installerMsgTxtView"));
    }

    @Test public void okDownloadsBothFilesAndFinishes() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, false);
        open();
        assertEquals(str("installer_network_type_wifi"), text("networkTypeTextView"));
        assertEquals(str("installer_roaming_off"), text("roamingTextView"));
        Intent i = ok();
        // Once the download starts, the screen swaps OK for Cancel.
        assertEquals(View.GONE, view("installerBtnOk").getVisibility());
        assertEquals(View.VISIBLE, view("installerBtnCancel").getVisibility());
        // The screen is paused and stopped before the service runs, yet it still gets the progress
        // and ends up finishing.
        ctl.pause().stop();
        run(i);
        assertArrayEquals(mainBytes, Files.readAllBytes(mainFile.toPath()));
        assertArrayEquals(patchBytes, Files.readAllBytes(patchFile.toPath()));
        // No .download temp file is left beside the finished main file.
        assertFalse(new File(mainFile + ".download").exists());
        assertTrue(text("progressTextView").endsWith("/" + Helper.bytesToHuman(370_000)));
        assertTrue(act.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification carries Completed as its text extra.
        assertEquals("Completed", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test public void resumesPartialTempFileWithRange() throws Exception {
        mainFile.getParentFile().mkdirs();
        // A partial temp file holds the first 100,000 correct bytes.
        Files.write(new File(mainFile + ".download").toPath(), Arrays.copyOf(mainBytes, 100_000));
        byte[] changed = mainBytes.clone();
        // The server's copy has those 100,000 bytes zeroed, so any refetch of the head would
        // appear as zeros in the result.
        Arrays.fill(changed, 0, 100_000, (byte) 0);
        Files.write(new File(served, mainFile.getName()).toPath(), changed);
        open();
        run(ok());
        // Only the bytes after the temp file came from the server, so the changed head was not fetched.
        assertArrayEquals(mainBytes, Files.readAllBytes(mainFile.toPath()));
        assertTrue(act.isFinishing());
    }

    @Test public void failingServerShowsFailureAndOkAgain() throws Exception {
        // Removing the main file from the server makes its download fail.
        new File(served, mainFile.getName()).delete();
        network(ConnectivityManager.TYPE_MOBILE, true);
        open();
        assertEquals(str("installer_network_type_mobile"), text("networkTypeTextView"));
        assertEquals(str("installer_roaming_on"), text("roamingTextView"));
        run(ok());
        // After the failure the screen is back in its confirm state with the failure message, no
        // main file is kept and the screen stays open.
        assertConfirm(str("installer_download_failed"));
        assertFalse(mainFile.exists());
        assertFalse(act.isFinishing());
        // OK works again after a failure, and this second download runs only after the screen is
        // destroyed.
        Intent again = ok();
        ctl.pause().stop().destroy();
        run(again);
        // The closed screen hears no more of the download, so it posts no notification.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test public void lowSpaceIsRefusedAndCancelStops() throws Exception {
        // With 25,600 free blocks, OK starts nothing and shows the space message with 400 MB.
        space(25_600);
        open();
        assertNull(ok());
        assertConfirm(String.format(str("installer_not_enough_disk_space"), "400 MB"));
        space(200_000);
        // With room again, OK starts the service. It is created before Cancel is clicked and
        // handles the intent only afterwards.
        Intent i = ok();
        DownloadService svc = Robolectric.buildService(Svc.class, i).create().get();
        view("installerBtnCancel").performClick();
        // Cancel returns the screen to its confirm state with the allow message.
        assertConfirm(str("installer_download_allow"));
        // The cancelled download writes neither file and leaves the confirm screen as it was.
        svc.onHandleIntent(i);
        ShadowLooper.idleMainLooper();
        assertFalse(mainFile.exists() || patchFile.exists());
        assertConfirm(str("installer_download_allow"));
    }

    @Test public void helperRules() throws Exception {
        // Sizes step by 1024 with up to two decimals. 1536 is 1.5 KB, 2,359,296 is 2.25 MB and 3
        // << 30 is 3 GB, while below 1024 the unit is byte.
        assertEquals("1023 byte", Helper.bytesToHuman(1023));
        assertEquals("1.5 KB", Helper.bytesToHuman(1536));
        assertEquals("2.25 MB", Helper.bytesToHuman(2_359_296));
        assertEquals("3 GB", Helper.bytesToHuman(3L << 30));
        // Milliseconds are shown as the largest whole unit in two digits. 90,000 is 1.5 minutes,
        // shown as 01 m, and 7,300,000 is 2 h 1 min 40 s, shown as 02 h. A negative time gives an
        // empty string.
        assertEquals("05 s", Helper.timeToHuman(5_000));
        assertEquals("01 m", Helper.timeToHuman(90_000));
        assertEquals("02 h", Helper.timeToHuman(7_300_000));
        assertEquals("", Helper.timeToHuman(-1));
        int closed;
        // Binding and then closing a socket yields a loopback port with nothing listening.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        RangeFileServer other = new RangeFileServer(served, 0);
        String a = servers[0];
        // The list puts the dead port first, then the main test server, then a second live server.
        // The result is a, so the dead server is passed over.
        servers = new String[] {"http://127.0.0.1:" + closed, a, "http://127.0.0.1:" + other.port()};
        String chosen = Helper.getServerUrl(new ContextWrapper(app) {
            @Override public Resources getResources() { return withServers(super.getResources()); }
        });
        other.stop();
        // Robolectric's clock stands still, so both live servers tie and the first of them wins.
        assertEquals(a, chosen);
    }
}
