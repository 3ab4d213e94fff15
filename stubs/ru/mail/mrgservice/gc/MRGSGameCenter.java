package ru.mail.mrgservice.gc;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONArray;

import stubdata.StubData;

/**
 * Stand-in for the MRGS SDK's game center (the showcase of the publisher's games). Its games are
 * the "gameCenter" names of the stand-in data file (section "mrgs"): after the service starts the
 * delegate hears of them as new content until the showcase has been opened; open shows them in a
 * plain dialog.
 */
public class MRGSGameCenter {
    public interface MRGSGameCenterNewContentDelegate {
        void onNewGCContent();
    }

    private MRGSGameCenterNewContentDelegate delegate;
    private boolean seen;

    public void setDelegate(MRGSGameCenterNewContentDelegate delegate) {
        this.delegate = delegate;
    }

    /** Stand-in plumbing: called once the service has started. */
    public void load() {
        if (!seen && games().length > 0 && delegate != null) {
            delegate.onNewGCContent();
        }
    }

    public void open(Activity activity) {
        seen = true;
        new AlertDialog.Builder(activity).setItems(games(), null).show();
    }

    private static String[] games() {
        JSONArray names = StubData.section("mrgs").optJSONArray("gameCenter");
        String[] games = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < games.length; i++) {
            games[i] = names.optString(i);
        }
        return games;
    }
}
