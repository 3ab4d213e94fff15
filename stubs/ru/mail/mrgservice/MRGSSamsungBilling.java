package ru.mail.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the MRGS SDK's Samsung billing part: it checks for the Samsung IAP package, tells
 * its listener when a purchase needs the missing package, and opens the store page to install it.
 */
public class MRGSSamsungBilling {
    static final String IAP_PACKAGE = "com.sec.android.iap";

    public interface IapListener {
        void onError(boolean iapInstalled, boolean needUpgrade);

        void needUpgrade(String url);
    }

    private IapListener listener;

    MRGSSamsungBilling() {
    }

    public static MRGSSamsungBilling instance() {
        return MRGService.instance().samsungBilling;
    }

    public void setIapListener(IapListener listener) {
        this.listener = listener;
    }

    void iapMissing() {
        if (listener != null) {
            listener.onError(false, false);
        }
    }

    public void stop() {
        listener = null;
    }

    public static boolean isInstalledIapPackage(Context context) {
        return MRGSBilling.isInstalled(context, IAP_PACKAGE);
    }

    public static void installIAP() {
        installOrUpdateIAP("samsungapps://ProductDetail/" + IAP_PACKAGE);
    }

    public static void installOrUpdateIAP(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MRGService.instance().context.startActivity(intent);
    }
}
