package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for the Google+ part of the Google Play services SDK: the signed-in account name. */
public final class Plus {
    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.requireAccount();
        }
    }
}
