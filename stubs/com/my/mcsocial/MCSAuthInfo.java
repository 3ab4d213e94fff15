package com.my.mcsocial;

/** Stand-in for the my.com social SDK: the tokens of a signed-in account. */
public class MCSAuthInfo {
    private final String accessToken;
    private final String tokenSecret;

    MCSAuthInfo(String accessToken, String tokenSecret) {
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
    }

    public String accessToken() {
        return accessToken;
    }

    public String tokenSecret() {
        return tokenSecret;
    }
}
