package com.google.android.gms.common.api;

/**
 * Stand-in for the Google Play services SDK's GoogleApiClient: the connection of one Google
 * account. GameHelper connects and disconnects it; Games and Plus act on its account.
 */
public class GoogleApiClient {
    private volatile String accountName;

    public void connect(String account) {
        accountName = account;
    }

    public void disconnect() {
        accountName = null;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /** The connected account; like the SDK's calls, it fails on a client that is not connected. */
    public String requireAccount() {
        if (accountName == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return accountName;
    }
}
