package ru.mail.mrgservice;

import android.util.Log;

import org.json.JSONArray;

import stubdata.StubData;

/**
 * Stand-in for the MRGS SDK's server data: after the service starts, each map of "serverData" in
 * the stand-in data file (section "mrgs") reaches the delegate, in file order.
 */
public class MRGSServerData {
    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap map);

        void loadPromoBannersDidFinished(MRGSMap map);
    }

    private MRGSServerDataDelegate delegate;

    MRGSServerData() {
    }

    public static MRGSServerData instance() {
        return MRGService.instance().serverData;
    }

    public void setDelegate(MRGSServerDataDelegate delegate) {
        this.delegate = delegate;
    }

    /** The game's bonus informer state, handed to the server; the stand-in logs it. */
    public void bonusInformer(String data) {
        Log.i("MRGSServerData", "bonusInformer " + data);
    }

    void load() {
        JSONArray maps = StubData.section("mrgs").optJSONArray("serverData");
        for (int i = 0; maps != null && delegate != null && i < maps.length(); i++) {
            delegate.loadServerDataDidFinished(MRGSMap.fromJSON(maps.optJSONObject(i)));
        }
    }
}
