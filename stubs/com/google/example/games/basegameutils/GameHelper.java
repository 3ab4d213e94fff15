package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import stubdata.StubData;

/**
 * Stand-in for Google's sample GameHelper (BaseGameUtils) over the Play Games SDK. Sign-in takes
 * the account of the "google" section of the stand-in data file ({"account": ...}), read anew at
 * each sign-in; with no account there, sign-in fails. The listener hears the outcome on the main
 * thread, after the call, as with the SDK's connection callbacks.
 */
public class GameHelper {
    public interface GameHelperListener {
        /** clearLastUser: the player asked to sign in and could not, so no account is current. */
        void onSignInFailed(boolean clearLastUser);

        void onSignInSucceeded();
    }

    private final GoogleApiClient client = new GoogleApiClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GameHelperListener listener;
    private boolean connectOnStart = true;
    private boolean connecting;

    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void enableDebugLog(boolean enabled) {
    }

    public void setConnectOnStart(boolean connectOnStart) {
        this.connectOnStart = connectOnStart;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public void onStart(Activity activity) {
        if (connectOnStart && !client.isConnected()) {
            connect(false);
        }
    }

    /** The stand-in opens no sign-in screens, so no result belongs to it. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        connectOnStart = true;
        if (client.isConnected()) {
            handler.post(listener::onSignInSucceeded);
        } else {
            connect(true);
        }
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    /** The player signed out in a games screen: the client disconnects and stays so until asked. */
    public void setSignInCancelled() {
        connectOnStart = false;
        client.disconnect();
    }

    public void disconnect() {
        client.disconnect();
    }

    private void connect(final boolean userInitiated) {
        if (connecting) {
            return;
        }
        connecting = true;
        handler.post(() -> {
            connecting = false;
            String account = StubData.section("google").optString("account");
            if (account.isEmpty()) {
                listener.onSignInFailed(userInitiated);
            } else {
                client.connect(account);
                listener.onSignInSucceeded();
            }
        });
    }
}
