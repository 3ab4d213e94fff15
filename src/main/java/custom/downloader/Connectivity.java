package custom.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network, as the downloader screen shows it.
 */
public class Connectivity {

    /** The active network when it is connected, else null. */
    private static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isConnected(Context context) {
        return getConnectedNetwork(context) != null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedRoaming(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.isRoaming();
    }
}
