package custom.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network, as the downloader screen shows it.
 */
public class Connectivity {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        return isConnected(context) && getActiveNetwork(context).getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile(Context context) {
        return isConnected(context) && getActiveNetwork(context).getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isConnectedRoaming(Context context) {
        return isConnected(context) && getActiveNetwork(context).isRoaming();
    }
}
