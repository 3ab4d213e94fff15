package com.facebook;

import java.util.LinkedHashMap;
import java.util.Map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK: a Graph request against an in-memory graph of app requests.
 * GET me/apprequests lists them as {"data":[...]}, GET <id> returns one, DELETE <id> removes one
 * ({"success":true}); an unknown id, an unknown path or a missing token answers an error. The
 * answer reaches the callback on the main looper.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, JSONObject> REQUESTS = new LinkedHashMap<>();
    private static long lastId;

    private final AccessToken token;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = graphPath;
        this.method = method;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse r = execute();
            if (callback != null) callback.onCompleted(r);
        });
    }

    private GraphResponse execute() {
        if (token == null) return error("An active access token must be used");
        String p = path.startsWith("/") ? path.substring(1) : path;
        synchronized (REQUESTS) {
            try {
                if (method == HttpMethod.GET && (p.equals("me/apprequests") || p.equals(token.getUserId() + "/apprequests"))) {
                    JSONArray data = new JSONArray();
                    for (JSONObject r : REQUESTS.values()) data.put(r);
                    return new GraphResponse(new JSONObject().put("data", data), null);
                }
                if (p.isEmpty() || p.contains("/")) return error("Unknown path " + p);
                JSONObject r = REQUESTS.get(p);
                if (r == null) return error("Unsupported " + method + " request, object " + p + " does not exist");
                if (method == HttpMethod.GET) return new GraphResponse(new JSONObject(r.toString()), null);
                if (method == HttpMethod.DELETE) {
                    REQUESTS.remove(p);
                    return new GraphResponse(new JSONObject().put("success", true), null);
                }
                return error("Unsupported method " + method);
            } catch (Exception e) {
                return error(e.toString());
            }
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }

    /** Stores a new app request (the request dialog's part of the stand-in) and returns its id. */
    public static String storeRequest(JSONObject request) throws org.json.JSONException {
        synchronized (REQUESTS) {
            String id = String.valueOf(++lastId);
            REQUESTS.put(id, request.put("id", id));
            return id;
        }
    }
}
