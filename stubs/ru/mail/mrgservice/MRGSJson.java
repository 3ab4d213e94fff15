package ru.mail.mrgservice;

import org.json.JSONObject;

/** Stand-in for the MRGS SDK's JSON helper. */
public class MRGSJson {
    public static String stringWithMap(MRGSMap map) {
        return new JSONObject(map).toString();
    }
}
