package ru.mail.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the MRGS SDK's device facts. The open UDID is a random id made on first use and
 * kept in the app's preferences.
 */
public class MRGSDevice {
    private static final MRGSDevice INSTANCE = new MRGSDevice();
    private String udid;

    public static MRGSDevice instance() {
        return INSTANCE;
    }

    public synchronized String getOpenUDIDOld() {
        Context context = MRGService.instance().context;
        if (context == null) {
            if (udid == null) {
                udid = newId();
            }
            return udid;
        }
        SharedPreferences prefs = context.getSharedPreferences("mrgs_device", Context.MODE_PRIVATE);
        String id = prefs.getString("open_udid", null);
        if (id == null) {
            id = newId();
            prefs.edit().putString("open_udid", id).commit();
        }
        return id;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
