package ru.mail.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import stubdata.StubData;

/**
 * Stand-in for the MRGS SDK's showcase (app wall). Its banners are the "showcase" titles of the
 * stand-in data file (section "mrgs"); loading answers at once on the main looper, and the open
 * showcase is a plain dialog listing them under the showcase title.
 */
public class MRGSAdvertising {
    public enum AdvertisingType { SHOWCASE }

    public interface LoadDelegate {
        void onLoadComplete(AdvertisingType type, boolean loaded, List<NativeAppwallBanner> banners);

        void onViewComplete(AdvertisingType type);

        void onNoAd(AdvertisingType type);

        void onVideoComplete(AdvertisingType type);
    }

    private final Activity activity;
    private String title;
    private LoadDelegate delegate;
    private final List<NativeAppwallBanner> banners = new ArrayList<>();
    private AlertDialog shown;

    private MRGSAdvertising(Activity activity) {
        this.activity = activity;
    }

    public static MRGSAdvertising getLastInstance() {
        return MRGService.instance().showcase;
    }

    public static MRGSAdvertising createInstance(Activity activity) {
        MRGService.instance().showcase = new MRGSAdvertising(activity);
        return MRGService.instance().showcase;
    }

    public void setShowcaseTitle(String title) {
        this.title = title;
    }

    public void loadShowcase(final LoadDelegate delegate) {
        this.delegate = delegate;
        MRGService.post(new Runnable() {
            public void run() {
                banners.clear();
                // No request goes out, so a load cannot fail on the network: an empty or missing
                // "showcase" list is the only way to get loaded false followed by onNoAd. An
                // ad-network showcase can also come back empty or fail for network reasons.
                JSONArray titles = StubData.section("mrgs").optJSONArray("showcase");
                for (int i = 0; titles != null && i < titles.length(); i++) {
                    banners.add(new NativeAppwallBanner(titles.optString(i)));
                }
                delegate.onLoadComplete(AdvertisingType.SHOWCASE, !banners.isEmpty(), new ArrayList<>(banners));
                if (banners.isEmpty()) {
                    delegate.onNoAd(AdvertisingType.SHOWCASE);
                }
            }
        });
    }

    public void openShowcase() {
        if (banners.isEmpty() || shown != null) {
            return;
        }
        String[] items = new String[banners.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = banners.get(i).getTitle();
        }
        shown = new AlertDialog.Builder(activity).setTitle(title).setItems(items, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        shown = null;
                        if (delegate != null) {
                            delegate.onViewComplete(AdvertisingType.SHOWCASE);
                        }
                    }
                })
                .show();
    }

    public void closeShowcase() {
        if (shown != null) {
            shown.dismiss();
        }
    }
}
