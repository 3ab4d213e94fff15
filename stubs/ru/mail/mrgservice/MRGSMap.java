package ru.mail.mrgservice;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for the MRGS SDK's map: a map that keeps its keys in the order they came. */
public class MRGSMap extends LinkedHashMap<Object, Object> {
    public Object objectForKey(Object key) {
        return get(key);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    static MRGSMap fromJSON(JSONObject json) {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJSONValue(json.opt(key)));
        }
        return map;
    }

    private static Object fromJSONValue(Object value) {
        if (value instanceof JSONObject) {
            return fromJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            MRGSList list = new MRGSList();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJSONValue(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value;
    }
}
