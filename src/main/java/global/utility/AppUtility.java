package global.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ru.mail.mrgservice.MRGSBilling;

/**
 * Resource look-ups by name, expansion-file paths and URLs, and small device helpers shared by the
 * game activity and the downloader.
 */
public class AppUtility {
    private static final String TAG = "EvoAppUtility";

    public static int getResourceIdentifier(Context context, String name, String defType) {
        return getResourceIdentifier(context, name, defType, context.getPackageName());
    }

    public static int getResourceIdentifier(Context context, String name, String defType, String defPackage) {
        return context.getResources().getIdentifier(name, defType, defPackage);
    }

    /**
     * The folder of the expansion files, or null while external storage is not mounted.
     */
    public static String getExpansionFilePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                + "obb" + File.separator + context.getPackageName();
    }

    public static String getMainObbPath(Context context) {
        return getObbPath(context, "main");
    }

    public static String getPatchObbPath(Context context) {
        return getObbPath(context, "patch");
    }

    /**
     * Server path of the main expansion file, appended to the chosen download server.
     */
    public static String getObbUrl(Context context) {
        return "/" + getObbFileName(context, "main");
    }

    public static String getObbPatchUrl(Context context) {
        return "/" + getObbFileName(context, "patch");
    }

    public static ArrayList<String> getServerList(Context context) {
        String[] servers = context.getResources().getStringArray(
                getResourceIdentifier(context, "download_servers", "array"));
        return new ArrayList<String>(Arrays.asList(servers));
    }

    public static PowerManager.WakeLock newFullWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag);
    }

    public static void gc() {
        System.runFinalization();
        System.gc();
    }

    public static String getPlatform(Context context) {
        return MRGSBilling.getBillingName();
    }

    public static int getPackageVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getPackageVersionCode", e);
            return 0;
        }
    }

    private static String getObbPath(Context context, String kind) {
        String path = getExpansionFilePath(context);
        return path == null ? null : path + File.separator + getObbFileName(context, kind);
    }

    private static String getObbFileName(Context context, String kind) {
        return kind + "." + getPackageVersionCode(context) + "." + context.getPackageName() + ".obb";
    }
}
