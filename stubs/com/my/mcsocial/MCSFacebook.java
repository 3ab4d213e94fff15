package com.my.mcsocial;

import org.json.JSONObject;

import com.facebook.AccessToken;

/**
 * Stand-in for the my.com social SDK's Facebook network; its data is under "Facebook". Logging in
 * makes the account's token the Facebook SDK stand-in's current access token.
 */
public class MCSFacebook extends MCSocial {
    private static final MCSFacebook INSTANCE = new MCSFacebook();

    private MCSFacebook() {
        super("facebook", "Facebook");
    }

    public static MCSFacebook instance() {
        return INSTANCE;
    }

    @Override
    void onLoggedIn(JSONObject data) {
        AccessToken.setCurrentAccessToken(data == null ? null
                : new AccessToken(data.optString("accessToken"), data.optString("userId")));
    }

    public void sendGameRequest(final MCSInvite invite, final InviteCallback cb) {
        final boolean loggedIn = isLoggedIn();
        post(() -> {
            if (loggedIn) cb.onSuccess(this, invite);
            else cb.onError(this, notLoggedIn());
        });
    }
}
