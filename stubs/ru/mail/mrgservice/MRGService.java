package ru.mail.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.mail.mrgservice.advertising.MRGSAdvert;
import ru.mail.mrgservice.gc.MRGSGameCenter;

/**
 * Stand-in for the MRGS SDK's service. One service belongs to one application context: service()
 * starts it, and it holds that run's users, local pushes, purchases and support tickets in memory.
 * After the start it loads the server data of the stand-in data file (section "mrgs").
 */
public class MRGService {
    private static final String TAG = "MRGService";
    private static MRGService sInstance = new MRGService(null);

    final Context context;
    Activity activity;
    boolean foreground;
    final MRGSUsers users = new MRGSUsers();
    final MRGSServerData serverData = new MRGSServerData();
    final MRGSBilling billing = new MRGSBilling();
    final MRGSSamsungBilling samsungBilling = new MRGSSamsungBilling();
    final MRGSPromoCodes promoCodes = new MRGSPromoCodes();
    final List<MRGSPushNotification> localPushes = new CopyOnWriteArrayList<>();
    final List<String> tickets = new ArrayList<>();
    MRGSAdvertising showcase;
    private final MRGSGameCenter gameCenter = new MRGSGameCenter();
    private MRGSAdvert advertising;

    public static class MRGServiceNotInitializedException extends Exception {
        public MRGServiceNotInitializedException() {
            super("MRGService is not started");
        }
    }

    private MRGService(Context context) {
        this.context = context;
    }

    public static MRGService instance() {
        return sInstance;
    }

    /** Starts the service for the application of this context; a second start is ignored. */
    public static void service(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance.context == app) {
            return;
        }
        sInstance = new MRGService(app);
        final MRGService started = sInstance;
        post(new Runnable() {
            public void run() {
                started.serverData.load();
                started.gameCenter.load();
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The activity between onStart and onStop, that the stand-in's dialogs are shown on. */
    public Activity startedActivity() {
        return activity;
    }

    public void onStart(Activity activity) {
        this.activity = activity;
        foreground = true;
    }

    public void onStop(Activity activity) {
        if (this.activity == activity) {
            foreground = false;
        }
    }

    public void sendGAScreen(String screen) {
        Log.i(TAG, "GA screen " + screen);
    }

    public void sendGATimings(String category, long millis, String name, String label) {
        Log.i(TAG, "GA timing " + category + " " + name + " " + millis + " ms" + (label == null ? "" : " " + label));
    }

    public MRGSGameCenter getGameCenter() {
        return gameCenter;
    }

    public MRGSAdvert createMRGSAdvertising(boolean rewarded) throws MRGServiceNotInitializedException {
        if (context == null) {
            throw new MRGServiceNotInitializedException();
        }
        return new MRGSAdvert(rewarded);
    }

    /** The service's own full-screen advert. */
    public MRGSAdvert getMRGSAdvertising() throws MRGServiceNotInitializedException {
        if (advertising == null) {
            advertising = createMRGSAdvertising(false);
        }
        return advertising;
    }
}
