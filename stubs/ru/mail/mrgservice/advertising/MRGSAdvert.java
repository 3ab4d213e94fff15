package ru.mail.mrgservice.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import ru.mail.mrgservice.MRGService;
import stubdata.StubData;

/**
 * Stand-in for the MRGS SDK's full-screen advert. Its content is the "advert" object (title, text)
 * of the stand-in data file (section "mrgs"): loading answers at once on the main looper, and a
 * show is a plain dialog on the started activity. Watched (its button) finishes it, cancelled
 * (back) skips it.
 */
public class MRGSAdvert {
    public interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    public interface ShowDelegate {
        void onAdvertisingFinished(boolean wasSkip);
    }

    private final boolean rewarded;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    private JSONObject content;

    public MRGSAdvert(boolean rewarded) {
        this.rewarded = rewarded;
    }

    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    public void setShowDelegate(ShowDelegate delegate) {
        showDelegate = delegate;
    }

    public void loadContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                content = StubData.section("mrgs").optJSONObject("advert");
                if (loadDelegate == null) {
                    return;
                }
                if (content == null) {
                    loadDelegate.onAdvertisingLoadingError();
                } else {
                    loadDelegate.onAdvertisingLoaded();
                }
            }
        });
    }

    public void showContent() {
        Activity activity = MRGService.instance().startedActivity();
        if (content == null || activity == null) {
            return;
        }
        final boolean[] watched = {false};
        new AlertDialog.Builder(activity)
                .setTitle(content.optString("title"))
                .setMessage(content.optString("text"))
                .setPositiveButton(rewarded ? "Watched" : "Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        watched[0] = true;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (showDelegate != null) {
                            showDelegate.onAdvertisingFinished(!watched[0]);
                        }
                    }
                })
                .show();
    }
}
