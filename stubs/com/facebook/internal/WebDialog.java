package com.facebook.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

/**
 * Stand-in for the Facebook SDK's request dialog. Showing it sends the request at once: it is
 * stored in the Graph stand-in, built from the params (to, message, title, data, object_id,
 * action_type), and the dialog completes with "request" (the new id) and "to[0]", "to[1]"... (the
 * recipients). Without recipients it completes empty, as a closed dialog; without a signed-in
 * user it fails. Completion arrives on the main looper.
 */
public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Bundle params, OnCompleteListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public static WebDialog newInstance(Context context, String action, Bundle params, int theme, OnCompleteListener listener) {
        return new WebDialog(params, listener);
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null) {
                listener.onComplete(null, new FacebookException("No signed-in Facebook user"));
                return;
            }
            Bundle values = new Bundle();
            String to = params.getString("to", "");
            try {
                JSONArray recipients = new JSONArray();
                for (String id : to.split(",")) if (!id.trim().isEmpty()) recipients.put(new JSONObject().put("id", id.trim()));
                if (recipients.length() > 0) {
                    JSONObject request = new JSONObject().put("from", new JSONObject().put("id", token.getUserId()))
                            .put("to", recipients).put("message", params.getString("message"))
                            .put("title", params.getString("title")).put("data", params.getString("data"))
                            .put("action_type", params.getString("action_type"))
                            .put("object", new JSONObject().put("id", params.getString("object_id")));
                    values.putString("request", GraphRequest.storeRequest(request));
                    for (int i = 0; i < recipients.length(); i++)
                        values.putString("to[" + i + "]", recipients.getJSONObject(i).getString("id"));
                }
            } catch (Exception e) {
                listener.onComplete(null, new FacebookException(e.toString()));
                return;
            }
            listener.onComplete(values, null);
        });
    }
}
